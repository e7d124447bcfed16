/*
 * Installs machines from the cloud catalogue through StrategyClient. It checks what the station
 * stores: the machine, its jigs, retention rings, strategy config and file rows, all keyed by
 * local ids. Further tests cover the refresh of an older strategy through updateStrategy,
 * rewriting outdated machine info, the duplicate-name refusal, a zip handed in later by the
 * client, catalogue queries and deletion. Every machine name gets a random suffix, so tests
 * sharing one database do not collide.
 */
package com.prinono.dentalstation;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.prinono.dentalstation.entity.dto.strategy.JigHeadDto;
import com.prinono.dentalstation.entity.entity.mongo.strategy.JigHeadRetentionRing;
import com.prinono.dentalstation.entity.entity.mongo.strategy.StrategyConfig;
import com.prinono.dentalstation.entity.entity.mongo.strategy.StrategyJig;
import com.prinono.dentalstation.entity.entity.mongo.strategy.StrategyMachineConfig;
import com.prinono.dentalstation.entity.entity.mongo.strategy.StrategyPavilionFile;
import com.prinono.dentalstation.entity.enums.StrategyPavilionFileTypeEnum;
import com.prinono.dentalstation.repository.JigHeadRetentionRingRepository;
import com.prinono.dentalstation.repository.StrategyConfigRepository;
import com.prinono.dentalstation.repository.StrategyJigRepository;
import com.prinono.dentalstation.repository.StrategyMachineConfigRepository;
import com.prinono.dentalstation.repository.StrategyPavilionFileRepository;

import java.util.List;
import java.util.Map;
import java.util.Set;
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

/** Job 7: machines and strategies installed and refreshed from the cloud stand-in's catalogue. */
class StrategyInstallTest extends StationTest {

    /**
     * These repositories read what the endpoints stored, by local id.
     */
    @Autowired
    StrategyMachineConfigRepository machines;
    @Autowired
    StrategyJigRepository jigs;
    @Autowired
    JigHeadRetentionRingRepository rings;
    @Autowired
    StrategyConfigRepository configs;
    @Autowired
    StrategyPavilionFileRepository files;

    StrategyClient client;

    @BeforeEach
    void login() throws Exception {
        client = new StrategyClient(mvc, adminToken());
    }

    /**
     * The prefix plus the first 8 characters of a random UUID.
     */
    static String name(String prefix) {
        return prefix + " " + UUID.randomUUID().toString().substring(0, 8);
    }

    @Test
    void machineInstalledFromCloudIsListedWithItsPicture() throws Exception {
        String name = name("C420");
        int id = client.install(101, 201, name);
        JSONObject listed = null;
        // Scans the whole list; the last entry with the id wins, and listed stays null if there is
        // none.
        for (Object o : client.get("/strategy/getList").getJSONArray("data")) {
            if (((JSONObject) o).getIntValue("id") == id) {
                listed = (JSONObject) o;
            }
        }
        assertNotNull(listed);
        assertEquals(name, listed.getString("name"));
        // Both lists are compared as sequences, so the jig order matters as well as the content.
        assertEquals(List.of("C420-G", "C420-P-GE"), listed.getJSONArray("jigNames").toJavaList(String.class));
        assertEquals(List.of(1011, 1012), listed.getJSONArray("jigCloudIds").toJavaList(Integer.class));
        assertNotNull(StrategyClient.s3Get(listed.getString("image")));
        // Installed from strategy 201, so the list must not flag it for an update. A null flag
        // counts as not flagged.
        assertFalse(Boolean.TRUE.equals(listed.getBoolean("isUpdateStrategyConfig")));
    }

    @Test
    void installKeysJigsRingsConfigAndFilesByTheLocalIds() throws Exception {
        int id = client.install(101, 201, name("C420"));
        StrategyMachineConfig machine = machines.getById(id);
        assertEquals(101, machine.getCloudId());
        List<StrategyJig> stored = jigs.getByMachineId(id);
        // The machine's jigIds must be exactly the local ids of the stored jigs, not the cloud ids
        // sent in the request.
        assertEquals(Set.copyOf(machine.getJigIds()), stored.stream().map(StrategyJig::getId).collect(Collectors.toSet()));

        // twoPlace is the jig with cloud id 1012. Its heads are matched to ring rows by sort.
        StrategyJig twoPlace = stored.stream().filter(j -> j.getCloudId() == 1012).findFirst().orElseThrow();
        Map<Integer, JigHeadRetentionRing> ringRows = rings.getByMachineId(id).stream().collect(Collectors.toMap(JigHeadRetentionRing::getId, r -> r));
        assertEquals(2, ringRows.size());
        for (JigHeadDto head : twoPlace.getJigHeadList()) {
            // Each head points at a ring by local id. Head sort 1 must map to cloud ring 5001, and
            // any other sort to 5002.
            JigHeadRetentionRing ring = ringRows.get(head.getJigHeadRetentionRingIds().getFirst());
            assertEquals(head.getSort() == 1 ? 5001 : 5002, ring.getCloudId());
            assertEquals(twoPlace.getId(), ring.getJigId());
            // A file row is keyed by its file type and the local primary key of the row that owns
            // it.
            StrategyPavilionFile stl = files.getByTablePkValue(StrategyPavilionFileTypeEnum.RETENTION_RING_STL, ring.getId());
            assertEquals("ring_" + ring.getCloudId() + ".stl", stl.getFileName());
        }

        StrategyConfig config = configs.getByMachineId(id);
        assertEquals(201, config.getCloudId());
        // The strategy zip belongs to the config's local id, while the picture and info rows
        // belong to the machine's id.
        assertEquals("C420_2.3.0.zip", files.getByTablePkValue(StrategyPavilionFileTypeEnum.STRATEGY, config.getId()).getFileName());
        assertNotNull(files.getByTablePkValue(StrategyPavilionFileTypeEnum.MACHINE_PIC, id));
        assertNotNull(files.getByTablePkValue(StrategyPavilionFileTypeEnum.MACHINE_INFO, id));
        assertEquals("C420-P-GE.stl", files.getByTablePkValue(StrategyPavilionFileTypeEnum.JIG_STL, twoPlace.getId()).getFileName());
    }

    @Test
    void aMachineNameAlreadyUsedIsRefused() throws Exception {
        String name = name("P53");
        int id = client.install(102, 203, name);
        JSONObject judge = new JSONObject();
        judge.put("name", name);
        // Without an id the taken name is refused. With the owning machine's id, the same name
        // passes.
        assertFalse(client.post("/strategy/judgeMachineName", judge).getBoolean("data"));
        judge.put("id", id);
        assertTrue(client.post("/strategy/judgeMachineName", judge).getBoolean("data"));

        // A second install under the same name is answered with code 1050, and the machine count
        // stays at one.
        JSONObject again = client.post("/strategy/addStrategy", client.installRequest(102, 203, name, null, true));
        assertEquals(1050, again.getIntValue("code"));
        assertEquals(1, machines.getByNames(List.of(name)).size());
    }

    @Test
    void anOlderStrategyIsFlaggedAndTheRefreshBringsTheNewConfigAndJigs() throws Exception {
        String name = name("C420");
        // Installs strategy 202 with only jig 1011, so the refresh below has a jig to add.
        assertEquals(200, client.post("/strategy/addStrategy", client.installRequest(101, 202, name, Set.of(1011), true)).getIntValue("code"));
        int id = client.localMachineId(name);
        assertEquals(1, jigs.getByMachineId(id).size());
        // Key of the old zip, checked at the end to be gone from the bucket.
        String oldZip = files.getByTablePkValue(StrategyPavilionFileTypeEnum.STRATEGY, configs.getByMachineId(id).getId()).getMinioPath();
        boolean flagged = false;
        for (Object o : client.get("/strategy/getList").getJSONArray("data")) {
            if (((JSONObject) o).getIntValue("id") == id) {
                flagged = ((JSONObject) o).getBooleanValue("isUpdateStrategyConfig");
            }
        }
        assertTrue(flagged);
        // The station-wide check also reports that an update is pending.
        assertTrue(client.get("/strategy/judgeIsUpdateStrategyConfig").getBoolean("data"));

        // Built from strategy 201 with every jig but without the zip, which is added below through
        // strategyZip.
        JSONObject install = client.installRequest(101, 201, name, null, false);
        JSONObject update = new JSONObject();
        JSONObject config = install.getJSONObject("strategyMachineConfig");
        // Setting the local id turns the install config into the target of the update.
        config.put("id", id);
        update.put("updateStrategyMachineConfig", config);
        update.put("strategyJigs", install.get("strategyJigs"));
        // The strategy's own jig list is sent again under jigs, so the same object appears twice
        // in the body. This is why the client posts with DisableCircularReferenceDetect.
        update.put("jigs", install.getJSONObject("strategyConfig").get("jigs"));
        update.put("strategyConfig", install.get("strategyConfig"));
        JSONArray zip = new JSONArray();
        zip.add(client.strategyZip(client.cloudMachine(101), install.getJSONObject("strategyConfig")));
        update.put("strategyPavilionFiles", zip);
        assertEquals(200, client.post("/strategy/updateStrategy", update).getIntValue("code"));

        StrategyConfig refreshed = configs.getByMachineId(id);
        assertEquals(201, refreshed.getCloudId());
        assertEquals("C420_2.3.0.zip", files.getByTablePkValue(StrategyPavilionFileTypeEnum.STRATEGY, refreshed.getId()).getFileName());
        // Jig 1012 now exists under this machine, and its local id is among the machine's jigIds.
        StrategyJig added = jigs.getByCloudId(1012, id);
        assertNotNull(added);
        assertTrue(machines.getById(id).getJigIds().contains(added.getId()));
        // The station fetched the new jig's files from the cloud into its own bucket.
        assertNotNull(StrategyClient.s3Get(files.getByTablePkValue(StrategyPavilionFileTypeEnum.JIG_STL, added.getId()).getMinioPath()));
        assertNotNull(StrategyClient.s3Get(files.getByTablePkValue(StrategyPavilionFileTypeEnum.JIG_PIC, added.getId()).getMinioPath()));
        List<JigHeadRetentionRing> addedRings = rings.getByMachineId(id);
        assertEquals(Set.of(5001, 5002), addedRings.stream().map(JigHeadRetentionRing::getCloudId).collect(Collectors.toSet()));
        for (JigHeadRetentionRing ring : addedRings) {
            assertNotNull(StrategyClient.s3Get(files.getByTablePkValue(StrategyPavilionFileTypeEnum.RETENTION_RING_STL, ring.getId()).getMinioPath()));
        }
        // The old zip is removed some time after the reply, so the bucket is polled up to 50 times
        // 100 ms, five seconds in all, before asserting it is gone.
        for (int i = 0; i < 50 && StrategyClient.s3Get(oldZip) != null; i++) {
            Thread.sleep(100);
        }
        assertNull(StrategyClient.s3Get(oldZip));
    }

    @Test
    void aRefreshKeepsTheRingsOfTheJigsAlreadyThere() throws Exception {
        String name = name("P53");
        // Installs only jig 1022, so the refresh adds 1021 and must keep 1022 as it is.
        assertEquals(200, client.post("/strategy/addStrategy", client.installRequest(102, 203, name, Set.of(1022), true)).getIntValue("code"));
        int id = client.localMachineId(name);
        JSONObject install = client.installRequest(102, 203, name, null, false);
        JSONObject update = new JSONObject();
        install.getJSONObject("strategyMachineConfig").put("id", id);
        update.put("updateStrategyMachineConfig", install.get("strategyMachineConfig"));
        update.put("strategyJigs", install.get("strategyJigs"));
        update.put("jigs", install.getJSONObject("strategyConfig").get("jigs"));
        update.put("strategyConfig", install.get("strategyConfig"));
        update.put("strategyPavilionFiles", List.of(client.strategyZip(client.cloudMachine(102), install.getJSONObject("strategyConfig"))));
        assertEquals(200, client.post("/strategy/updateStrategy", update).getIntValue("code"));

        assertNotNull(jigs.getByCloudId(1021, id));
        List<JigHeadRetentionRing> ringRows = rings.getByMachineId(id);
        // Still a single ring row, 5003, and the kept jig's first head points at that same row.
        // The refresh neither duplicated nor replaced it.
        assertEquals(List.of(5003), ringRows.stream().map(JigHeadRetentionRing::getCloudId).toList());
        assertEquals(List.of(ringRows.getFirst().getId()), jigs.getByCloudId(1022, id).getJigHeadList().getFirst().getJigHeadRetentionRingIds());
    }

    @Test
    void anOutdatedMachineInfoIsRewrittenFromTheCloud() throws Exception {
        String name = name("P53");
        JSONObject req = client.installRequest(102, 203, name, null, true);
        // Installs with version 0.9, so the stored machine info is older than the cloud's.
        req.getJSONObject("strategyMachineConfig").put("version", "0.9");
        assertEquals(200, client.post("/strategy/addStrategy", req).getIntValue("code"));
        int id = client.localMachineId(name);
        String before = files.getByTablePkValue(StrategyPavilionFileTypeEnum.MACHINE_INFO, id).getMinioPath();

        // The check by type brings this machine to version 2.1.0 and writes the info file under a
        // new key, with the cloud's content.
        assertEquals(200, client.get("/strategy/checkMachineVersion?type=P53").getIntValue("code"));
        assertEquals("2.1.0", machines.getById(id).getVersion());
        StrategyPavilionFile info = files.getByTablePkValue(StrategyPavilionFileTypeEnum.MACHINE_INFO, id);
        assertFalse(before.equals(info.getMinioPath()));
        // The bytes are decoded with the platform charset, and the content is checked through one
        // spindle field.
        JSONObject written = com.alibaba.fastjson.JSON.parseObject(new String(StrategyClient.s3Get(info.getMinioPath())));
        assertEquals(100000, written.getJSONObject("spindle").getIntValue("maxRpm"));
    }

    @Test
    void aStrategyWithoutItsZipIsOfferedForDownloadUntilTheClientHandsItIn() throws Exception {
        String name = name("P53");
        // Installed without the zip, so judgeNewEncryptionStrategy must list this strategy.
        assertEquals(200, client.post("/strategy/addStrategy", client.installRequest(102, 203, name, null, false)).getIntValue("code"));
        int id = client.localMachineId(name);
        StrategyConfig config = configs.getByMachineId(id);
        JSONObject req = new JSONObject();
        req.put("workspace", StrategyClient.WORKSPACE);
        JSONObject task = null;
        for (Object o : client.post("/strategy/judgeNewEncryptionStrategy", req).getJSONArray("data")) {
            // Tasks are matched by the local config id in strategyId, while id carries the cloud
            // strategy id, 203.
            if (((JSONObject) o).getIntValue("strategyId") == config.getId()) {
                task = (JSONObject) o;
            }
        }
        assertNotNull(task);
        assertEquals(203, task.getIntValue("id"));
        // The desktop client's part: fetch the zip and put it at the key from the task.
        StrategyClient.s3Put(task.getString("minioPath"), StrategyClient.fetch("http://api.vendor.example/library/ds/strategy/download?strategyId=203"));
        JSONObject file = new JSONObject();
        file.put("id", task.get("id"));
        file.put("type", task.get("type"));
        file.put("fileName", task.get("fileName"));
        file.put("minioPath", task.get("minioPath"));
        JSONObject add = new JSONObject();
        add.put("strategyId", config.getId());
        add.put("strategyPavilionFileDto", file);
        // Handing in the file row takes the strategy off the list and stores the zip row under the
        // config's id.
        assertEquals(200, client.post("/strategy/addNewEncryptionStrategyFile", List.of(add)).getIntValue("code"));
        for (Object o : client.post("/strategy/judgeNewEncryptionStrategy", req).getJSONArray("data")) {
            assertFalse(((JSONObject) o).getIntValue("strategyId") == config.getId());
        }
        StrategyPavilionFile zip = files.getByTablePkValue(StrategyPavilionFileTypeEnum.STRATEGY, config.getId());
        assertEquals("P53_1.4.0.zip", zip.getFileName());

        JSONObject md5 = new JSONObject();
        md5.put("strategyPavilionFileId", zip.getId());
        md5.put("md5", "0123456789abcdef0123456789abcdef");
        // Sets the stored md5 of the zip row by its file id. Any 32-character hex string is
        // accepted here.
        assertEquals(200, client.post("/strategy/updateStrategyFileMd5", List.of(md5)).getIntValue("code"));
        assertEquals("0123456789abcdef0123456789abcdef", files.getById(zip.getId()).getMd5());
    }

    @Test
    void cloudCatalogueQueries() throws Exception {
        // A download code finds its matching strategies. An unknown code gives an empty list, not
        // an error.
        assertEquals(List.of(205), client.get("/strategy/rpc/getStrategyListByDownloadCode?downloadCode=C420-DL-2051")
                .getJSONArray("data").stream().map(o -> ((JSONObject) o).getInteger("id")).toList());
        assertTrue(client.get("/strategy/rpc/getStrategyListByDownloadCode?downloadCode=nope").getJSONArray("data").isEmpty());
        JSONObject agent = new JSONObject();
        agent.put("machineId", 102);
        agent.put("strategyType", 2);
        // Type 2 listings depend on agentName: there are none without it, and strategy 204 with
        // it.
        assertTrue(client.post("/strategy/rpc/getStrategyListByMachineId", agent).getJSONArray("data").isEmpty());
        agent.put("agentName", "Demo Dealer");
        assertEquals(List.of(204), client.post("/strategy/rpc/getStrategyListByMachineId", agent)
                .getJSONArray("data").stream().map(o -> ((JSONObject) o).getInteger("id")).toList());
    }

    @Test
    void aDeletedMachineLeavesTheLists() throws Exception {
        String name = name("P53");
        int id = client.install(102, 203, name);
        assertEquals(200, client.call(org.springframework.test.web.servlet.request.MockMvcRequestBuilders
                .post("/strategy/deleteByMachineId?machineId=" + id).header("token", adminToken())).getIntValue("code"));
        // Deletion is a flag on the row, which stays readable by id. The machine leaves the
        // machine list, and its name can be used again.
        assertTrue(machines.getById(id).getIsDelete());
        for (Object o : client.get("/strategy/getStrategyMachineList").getJSONArray("data")) {
            assertFalse(((JSONObject) o).getIntValue("id") == id);
        }
        JSONObject judge = new JSONObject();
        judge.put("name", name);
        assertTrue(client.post("/strategy/judgeMachineName", judge).getBoolean("data"));
    }
}
