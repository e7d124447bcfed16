/*
 * Checks which strategy files the station hands the CAM program, each with a local path under the
 * workspace and a bucket key. Each test installs fresh machines through StrategyClient. It then
 * reads the results both over HTTP and directly from the repositories, so the assertions see the
 * stored ids and not just the replies. camFiles asks for one job's files, while the machine
 * endpoint returns the strategy zip together with the folder to unpack it into.
 */
package com.prinono.dentalstation;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.prinono.dentalstation.entity.entity.mongo.Blank;
import com.prinono.dentalstation.entity.entity.mongo.OrderCam;
import com.prinono.dentalstation.entity.entity.mongo.strategy.StrategyJig;
import com.prinono.dentalstation.entity.entity.mongo.strategy.StrategyMachineConfig;
import com.prinono.dentalstation.repository.BlankRepository;
import com.prinono.dentalstation.repository.StrategyJigRepository;
import com.prinono.dentalstation.repository.StrategyMachineConfigRepository;
import com.prinono.dentalstation.service.OrderCamService;

import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 8: the strategy files handed to the CAM program for a job or a machine. */
class StrategyFilesTest extends StationTest {

    /**
     * These repositories read the stored rows directly, to check what the endpoints wrote.
     */
    @Autowired
    StrategyMachineConfigRepository machines;
    @Autowired
    StrategyJigRepository jigs;
    @Autowired
    BlankRepository blanks;
    @Autowired
    OrderCamService cams;

    StrategyClient client;

    /**
     * A fresh client per test, carrying the admin token.
     */
    @BeforeEach
    void login() throws Exception {
        client = new StrategyClient(mvc, adminToken());
    }

    /**
     * Returns the local jig id for a jig name within one machine.
     */
    int jig(int machineId, String name) {
        return jigs.getByJigNameAndMachineId(name, machineId).getId();
    }

    JSONArray camFiles(String camId) throws Exception {
        JSONObject req = new JSONObject();
        req.put("workspace", StrategyClient.WORKSPACE);
        req.put("camId", camId);
        return client.post("/strategy/camStrategyDownloadFiles", req).getJSONArray("data");
    }

    @Test
    void aCamJobGetsEveryFileOfItsMachineFromTheBucket() throws Exception {
        int id = client.install(101, 201, "C420 " + UUID.randomUUID().toString().substring(0, 8));
        String camId = client.addCam(id, jig(id, "C420-G"));
        // Local paths are grouped by local machine id. This prefix keeps only the new machine's
        // files and drops those of other installs in the shared workspace.
        String local = StrategyClient.WORKSPACE + "/StrategyPacks/standin/Local/C420/" + id + "/";
        // Keyed by local path. The merge function keeps the first entry when a path is listed
        // twice, instead of throwing.
        Map<String, JSONObject> mine = camFiles(camId).stream().map(o -> (JSONObject) o)
                .filter(f -> f.getString("localPath").startsWith(local)).collect(Collectors.toMap(f -> f.getString("localPath"), f -> f, (a, b) -> a));
        assertTrue(mine.keySet().containsAll(java.util.List.of(local + "C420.png", local + "C420-1.0.2.json", local + "C420_2.3.0.zip",
                local + "jig/C420-G.stl", local + "jig/C420-G.png", local + "jig/C420-P-GE.stl", local + "jig/C420-P-GE.png")), mine.keySet().toString());
        // Exactly two retention-ring STLs, each under a numeric folder and named ring_5001 or
        // ring_5002.
        assertEquals(2, mine.keySet().stream().filter(p -> p.matches(".*/jig/retentionRing/\\d+/ring_500[12]\\.stl")).count());
        // Every file must be a download task whose bucket object exists.
        for (JSONObject f : mine.values()) {
            assertEquals("download", f.getString("transType"));
            assertNotNull(StrategyClient.s3Get(f.getString("ossPath")), f.getString("localPath"));
        }
    }

    @Test
    void aJobOnADeletedMachineMovesToALiveOneOfTheSameModel() throws Exception {
        // Two machines are installed from the same cloud entry, so a live machine of the same
        // model remains after the first is deleted.
        int gone = client.install(101, 201, "C420 " + UUID.randomUUID().toString().substring(0, 8));
        client.install(101, 201, "C420 " + UUID.randomUUID().toString().substring(0, 8));
        String camId = client.addCam(gone, jig(gone, "C420-P-GE"));
        assertEquals(200, client.call(org.springframework.test.web.servlet.request.MockMvcRequestBuilders
                .post("/strategy/deleteByMachineId?machineId=" + gone).header("token", adminToken())).getIntValue("code"));

        // The job's stored machine, jig and blank are read only after the files are requested, and
        // all must point to the live machine.
        JSONArray files = camFiles(camId);
        OrderCam cam = cams.getById(camId);
        StrategyMachineConfig now = machines.getById(cam.getStrategyMachineId());
        assertFalse(now.getIsDelete());
        // The live machine is matched by mode code and the jig by name, since the local ids
        // differ.
        assertEquals("C420-STD", now.getModeCode());
        StrategyJig jig = jigs.getById(cam.getJigId());
        assertEquals("C420-P-GE", jig.getName());
        assertEquals(now.getId(), jig.getMachineConfigId());
        Blank blank = blanks.getByCamId(camId);
        assertEquals(now.getId(), blank.getStrategyMachineId());
        assertEquals(jig.getId(), blank.getJigId());
        // The file layout follows the live machine's local id.
        String local = StrategyClient.WORKSPACE + "/StrategyPacks/standin/Local/C420/" + now.getId() + "/jig/C420-P-GE.stl";
        assertTrue(files.stream().anyMatch(f -> local.equals(((JSONObject) f).getString("localPath"))));
    }

    @Test
    void aMachineStrategyIsHandedOutToUnpack() throws Exception {
        int id = client.install(102, 203, "P53 " + UUID.randomUUID().toString().substring(0, 8));
        JSONObject req = new JSONObject();
        req.put("workspace", StrategyClient.WORKSPACE);
        req.put("machineId", id);
        JSONArray tasks = client.post("/strategy/strategyDownloadByMachineId", req).getJSONArray("data");
        // A single task: the strategy zip.
        assertEquals(1, tasks.size());
        JSONObject zip = tasks.getJSONObject(0);
        String path = StrategyClient.WORKSPACE + "/StrategyPacks/standin/Local/P53/" + id + "/P53_1.4.0";
        assertEquals(path + ".zip", zip.getString("localPath"));
        assertEquals(path, zip.getString("zipTarget"));
        // The zip comes with the folder to unpack it into, which is its path without .zip, and
        // needZip is 2.
        assertEquals(2, zip.getIntValue("needZip"));
        assertNotNull(StrategyClient.s3Get(zip.getString("ossPath")));

        // An unknown machine id is not an error: the reply is code 200 with no data.
        req.put("machineId", -1);
        JSONObject none = client.post("/strategy/strategyDownloadByMachineId", req);
        assertEquals(200, none.getIntValue("code"));
        assertNull(none.get("data"));
    }
}
