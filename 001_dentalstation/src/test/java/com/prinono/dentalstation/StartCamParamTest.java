/*
 * Tests the hand-off from the station to the CAM program. Each test installs a machine under a
 * random name, creates a job on one of its jigs with a single model, and starts that job through
 * /cam/startCam. It then sends the encrypted request from that reply to
 * /cloudServer/cloud/cam/getStartCamParam, as the CAM program would. The helpers must run in that
 * order: startCam needs the ids that jobWithModel returns, and startParams needs the encryption
 * string that startCam pulls out.
 */
package com.prinono.dentalstation;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.prinono.dentalstation.repository.StrategyJigRepository;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * Job 4: the CAM program reads its start parameters with the encrypted request that the station wrote for it when
 * staff started the job.
 */
class StartCamParamTest extends StationTest {

    /**
     * Used to find a jig's id by its name and machine, because every installed machine gets jigs
     * with the same names.
     */
    @Autowired
    StrategyJigRepository jigs;

    /**
     * Rebuilt before every test with a freshly issued admin token.
     */
    StrategyClient client;

    @BeforeEach
    void login() throws Exception {
        client = new StrategyClient(mvc, adminToken());
    }

    /** Staff starts the job on the models; returns the request the station wrote for the CAM program. */
    String startCam(String camId, long modelId) throws Exception {
        // Model ids go in as strings here, while jobWithModel sends them to updateCamOrder as
        // numbers.
        JSONObject req = new JSONObject();
        req.put("id", camId);
        req.put("fileModelIds", List.of(String.valueOf(modelId)));
        req.put("workspace", StrategyClient.WORKSPACE);
        req.put("registrList", List.of(Map.of("key", "App", "value", "UPCAM.exe"), Map.of("key", "Path", "value", "C:/Program Files/UPCAM/")));
        req.put("startupType", 0);
        req.put("ip", "127.0.0.1");
        JSONObject res = client.post("/cam/startCam", req);
        // The full reply is the failure message, so a rejected start shows the station's own
        // error.
        assertEquals(200, res.getIntValue("code"), res.toString());
        // The encryption string is nested three levels deep, under data.writeFile.data, and it is
        // the only part of the reply the tests hand on.
        return res.getJSONObject("data").getJSONObject("writeFile").getJSONObject("data").getString("encryption");
    }

    /** A job on the machine and jig, with one model added to it; returns {camId, modelId}. */
    Object[] jobWithModel(int machine, String jig) throws Exception {
        // addCam receives the machine id and the id of the named jig on that machine; the jig name
        // alone would match every installed machine.
        String camId = client.addCam(machine, jigs.getByJigNameAndMachineId(jig, machine).getId());
        // Height 9.5 is the value that the first test later reads back as modelHeight.
        long model = client.addModels(camId, new BigDecimal("9.5")).getJSONObject(0).getLongValue("modelId");
        JSONObject add = new JSONObject();
        // Type 1 attaches the model to the order; camOrderId must be numeric, so the string id is
        // parsed, and the reply is not checked.
        add.put("camOrderId", Long.valueOf(camId));
        add.put("type", 1);
        add.put("fileModelIds", List.of(model));
        client.post("/cloudServer/cloud/cam/updateCamOrder", add);
        // Callers cast the elements back: index 0 is the String job id and index 1 is the Long
        // model id.
        return new Object[]{camId, model};
    }

    JSONObject startParams(String encryption, String localAddr) throws Exception {
        return client.call(post("/cloudServer/cloud/cam/getStartCamParam").contentType(MediaType.APPLICATION_JSON)
                .content(JSON.toJSONString(Map.of("encryption", encryption))).with(r -> {
                    // Setting the local address makes the request arrive on that station address,
                    // which is the only thing the last test varies.
                    r.setLocalAddr(localAddr);
                    return r;
                }));
    }

    @Test
    void theCamProgramGetsItsJobMachineAndModelsFromTheRequestTheStationWrote() throws Exception {
        // A random eight-character suffix keeps machine names unique, because all test classes
        // share one database.
        int machine = client.install(101, 201, "C420 " + UUID.randomUUID().toString().substring(0, 8));
        Object[] job = jobWithModel(machine, "C420-G");
        String camId = (String) job[0];
        JSONObject params = startParams(startCam(camId, (Long) job[1]), "127.0.0.1").getJSONObject("data");

        assertEquals(Long.parseLong(camId), params.getLongValue("orderId"));
        assertEquals("127.0.0.1:10600/", params.getString("requestAddress"));
        // compareTo is used because BigDecimal.equals also compares scale, so 1.25 and 1.250 would
        // not be equal.
        assertEquals(0, new BigDecimal("1.25").compareTo(params.getBigDecimal("enlargeScale")));
        assertEquals("D98mm-H14mm", params.getJSONArray("blankInfoList").getJSONObject(0).getString("specification"));
        JSONObject model = params.getJSONArray("modelInfoList").getJSONObject(0);
        // Both sides are boxed Longs, so assertEquals(Object, Object) compares them by value.
        assertEquals(job[1], model.getLong("modelId"));
        assertEquals(0, new BigDecimal("9.5").compareTo(model.getBigDecimal("modelHeight")));

        JSONObject strategy = params.getJSONObject("strategyPavilionInfo");
        assertEquals(machine, strategy.getIntValue("localServerMachineId"));
        assertEquals(101, strategy.getIntValue("machineId"));
        assertEquals(1011, strategy.getIntValue("jigId"));
        assertEquals("C420-G", strategy.getString("jigName"));
        // The list may hold other machines from earlier tests, so the check only requires this one
        // to be present.
        assertTrue(params.getJSONArray("strategyMachines").stream().anyMatch(m -> ((JSONObject) m).getIntValue("localServerMachineId") == machine));

        // Every file the parameters name is one the job's strategy download tasks put there.
        Set<String> downloaded = client.post("/strategy/camStrategyDownloadFiles", Map.of("workspace", StrategyClient.WORKSPACE, "camId", camId))
                .getJSONArray("data").stream().map(f -> ((JSONObject) f).getString("localPath")).collect(Collectors.toSet());
        // Each of the three paths must be the localPath of a file in this job's download tasks,
        // not just a string of the right shape.
        for (String path : List.of("strategyPath", "machinePath", "jigStlPath")) {
            assertTrue(downloaded.contains(strategy.getString(path)), path + " " + strategy.getString(path));
        }
    }

    @Test
    void theRetentionRingsOfTheJigAreNamedByCloudIdWithTheirDownloadedFiles() throws Exception {
        int machine = client.install(101, 201, "C420 " + UUID.randomUUID().toString().substring(0, 8));
        Object[] job = jobWithModel(machine, "C420-P-GE");
        JSONObject strategy = startParams(startCam((String) job[0], (Long) job[1]), "127.0.0.1").getJSONObject("data").getJSONObject("strategyPavilionInfo");
        JSONArray rings = strategy.getJSONArray("retentionRingList");
        // The order of the ids matters: the list must be exactly 5001 and then 5002.
        assertEquals(List.of(5001, 5002), rings.stream().map(r -> ((JSONObject) r).getInteger("id")).toList());
        Set<String> downloaded = client.post("/strategy/camStrategyDownloadFiles", Map.of("workspace", StrategyClient.WORKSPACE, "camId", job[0]))
                .getJSONArray("data").stream().map(f -> ((JSONObject) f).getString("localPath")).collect(Collectors.toSet());
        for (Object ring : rings) {
            String path = ((JSONObject) ring).getString("modelFilePath");
            // For example, ring 5001 must have a path ending in "/ring_5001.stl".
            assertTrue(path.endsWith("/ring_" + ((JSONObject) ring).getInteger("id") + ".stl"), path);
            assertTrue(downloaded.contains(path), path);
        }
    }

    @Test
    void aRequestWrittenForAnotherAddressOfTheStationDoesNotOpen() throws Exception {
        int machine = client.install(101, 201, "C420 " + UUID.randomUUID().toString().substring(0, 8));
        Object[] job = jobWithModel(machine, "C420-G");
        String encryption = startCam((String) job[0], (Long) job[1]);
        assertNotEquals(200, startParams(encryption, "192.168.7.7").getIntValue("code"));
        assertEquals(200, startParams(encryption, "127.0.0.1").getIntValue("code"));
    }
}
