/*
 * Tests the CAM job edit endpoints under /cloudServer/cloud/cam as the CAM program calls them.
 * Each test creates a fresh job through StrategyClient with the admin token and posts a change. It
 * then reads the stored OrderCam, its Blank, its OrderCamJig collets, its NC files and its models
 * straight from the services and repositories. These reads check that the change reached every
 * linked record. Because jobs are created per test, no test depends on another's job state.
 */
package com.prinono.dentalstation;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.prinono.dentalstation.entity.entity.mongo.Blank;
import com.prinono.dentalstation.entity.entity.mongo.OrderCam;
import com.prinono.dentalstation.entity.entity.mongo.OrderCamJig;
import com.prinono.dentalstation.entity.entity.mongo.OrderCamNcFile;
import com.prinono.dentalstation.repository.BlankRepository;
import com.prinono.dentalstation.repository.StrategyJigRepository;
import com.prinono.dentalstation.service.OrderCamJigService;
import com.prinono.dentalstation.service.OrderCamNcFileService;
import com.prinono.dentalstation.service.OrderCamService;
import com.prinono.dentalstation.service.OrderModelService;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 3: the CAM program edits a CAM job on the station. */
class CamCloudEditTest extends StationTest {

    @Autowired
    OrderCamService cams;
    @Autowired
    OrderCamJigService camJigs;
    @Autowired
    OrderCamNcFileService ncFiles;
    @Autowired
    BlankRepository blanks;
    @Autowired
    OrderModelService models;
    @Autowired
    StrategyJigRepository jigs;

    /**
     * Rebuilt before each test with a new admin token.
     */
    StrategyClient client;

    @BeforeEach
    void login() throws Exception {
        client = new StrategyClient(mvc, adminToken());
    }

    /**
     * Prefixes the CAM edit path and fails with the url and full response unless the reply code is
     * 200, so callers only ever see successful replies.
     */
    JSONObject post(String url, Object body) throws Exception {
        JSONObject r = client.post("/cloudServer/cloud/cam/" + url, body);
        assertEquals(200, r.getIntValue("code"), url + " " + r);
        return r;
    }

    @Test
    void theCamProgramChangesARoundBlankJob() throws Exception {
        String camId = client.newCam();
        OrderCam cam = cams.getById(camId);
        JSONObject req = new JSONObject();
        req.put("camId", camId);
        req.put("type", 1);
        req.put("camName", "edited in CAM");
        // A silo of -1 is expected to be stored as 1.
        req.put("silo", -1);
        req.put("height", "18");
        req.put("enlargeScale", "1.1000");
        req.put("localServerMachineId", cam.getStrategyMachineId());
        // Cloud jig id 1012 is translated to the local jig record for the job's machine, found by
        // cloud id and machine id.
        req.put("jigId", 1012);
        req.put("batch", "B-42");
        post("updateCamCloud", req);

        OrderCam edited = cams.getById(camId);
        assertEquals("edited in CAM", edited.getCamName());
        assertEquals(1, edited.getSilo());
        // The new height 18 appears in the specification as H18mm, and the same value goes onto
        // the job's blank together with scale, jig and batch.
        assertEquals("D98mm-H18mm", edited.getSpecification());
        assertEquals(jigs.getByJigCloudIdAndMachineId(1012, cam.getStrategyMachineId()).getId(), edited.getJigId());
        Blank blank = blanks.getByCamId(camId);
        // compareTo ignores scale, so 18 and 18.00 count as equal.
        assertEquals(0, new BigDecimal("18").compareTo(blank.getHeight()));
        assertEquals("D98mm-H18mm", blank.getSpecification());
        assertEquals("1.1000", blank.getEnlargeScale());
        assertEquals(edited.getJigId(), blank.getJigId());
        assertEquals("B-42", blank.getBatch());
        // The suspend call answers resultCode 100 in its data.
        assertEquals(100, post("cncSuspend", Map.of("camOrderId", camId)).getJSONObject("data").getIntValue("resultCode"));
    }

    @Test
    void modelsAreAddedToAndTakenOffAJobInTheirOrder() throws Exception {
        String camId = client.newCam();
        JSONArray added = client.addModels(camId, new BigDecimal("9"), new BigDecimal("11"));
        long a = added.getJSONObject(0).getLongValue("modelId");
        long b = added.getJSONObject(1).getLongValue("modelId");
        JSONObject req = new JSONObject();
        req.put("camOrderId", Long.valueOf(camId));
        req.put("type", 1);
        // type 1 adds the listed models to the job, which sets their camStatus to 1.
        req.put("fileModelIds", List.of(a, b));
        post("updateCamOrder", req);
        assertEquals(1, models.getById(String.valueOf(a)).getCamStatus());

        JSONObject sortReq = new JSONObject();
        sortReq.put("camId", Integer.valueOf(camId));
        // The unknown id 987654321 is dropped, so only two sorts come back, and the two models get
        // adjacent sort numbers.
        sortReq.put("modelSorts", List.of(Map.of("modelId", a), Map.of("modelId", b), Map.of("modelId", 987654321)));
        JSONArray sorts = post("getCamModelSort", sortReq).getJSONObject("data").getJSONArray("modelSorts");
        assertEquals(2, sorts.size());
        assertEquals(1, Math.abs(sorts.getJSONObject(0).getIntValue("sort") - sorts.getJSONObject(1).getIntValue("sort")));

        // type 2 takes b off the job: its camStatus returns to 0 and the sort list shrinks to one
        // entry.
        req.put("type", 2);
        req.put("fileModelIds", List.of(b));
        post("updateCamOrder", req);
        assertEquals(0, models.getById(String.valueOf(b)).getCamStatus());
        assertEquals(1, post("getCamModelSort", sortReq).getJSONObject("data").getJSONArray("modelSorts").size());
        // type 3 sets b's camStatus back to 1 but leaves the sort list at one entry.
        req.put("type", 3);
        post("updateCamOrder", req);
        assertEquals(1, models.getById(String.valueOf(b)).getCamStatus());
        assertEquals(1, post("getCamModelSort", sortReq).getJSONObject("data").getJSONArray("modelSorts").size());
        // An empty id list under type 2 changes nothing, so b keeps camStatus 1.
        req.put("fileModelIds", List.of());
        req.put("type", 2);
        post("updateCamOrder", req);
        assertEquals(1, models.getById(String.valueOf(b)).getCamStatus());

        assertEquals(200, client.get("/cloudServer/cloud/updateFinishCamStatus?id=" + camId).getIntValue("code"));
        assertEquals(2, cams.getById(camId).getCamStatus());
        // Each getNcBatchId call hands out a larger number than the one before.
        long first = client.get("/cloudServer/cloud/cam/getNcBatchId").getLongValue("data");
        assertTrue(client.get("/cloudServer/cloud/cam/getNcBatchId").getLongValue("data") > first);
    }

    @Test
    void theJobInfoTakesASystemBlankAndMovesItsNcFilesToTheMill() throws Exception {
        String camId = client.newCam();
        // An NC file bound to another mill with download status 1, so the test can see the job
        // info change move it.
        OrderCamNcFile nc = new OrderCamNcFile();
        nc.setCamId(camId);
        nc.setEquipmentId("old-mill");
        nc.setNcDownloadStatus(1);
        ncFiles.save(nc);
        // Picks the system blank whose specification is D98mm-H18mm; orElseThrow fails the test if
        // the list lacks it.
        JSONObject spec = client.get("/cloudServer/cloud/cam/getSysEmbryopieces").getJSONArray("data").stream().map(o -> (JSONObject) o)
                .filter(e -> "D98mm-H18mm".equals(e.getString("specification"))).findFirst().orElseThrow();
        JSONObject req = new JSONObject();
        req.put("id", camId);
        req.put("specification", spec);
        req.put("enlargeScale", "1.25");
        req.put("silo", 0);
        req.put("equipmentId", "mill-7");
        req.put("equipmentName", "Mill 7");
        req.put("dummy", false);
        post("updateCamInfo", req);

        OrderCam cam = cams.getById(camId);
        assertEquals("D98mm-H18mm", cam.getSpecification());
        assertEquals(1, cam.getSilo());
        // 1.25 is stored with four decimals as 1.2500, and silo 0 is stored as 1.
        assertEquals("1.2500", cam.getEnlargeScale());
        assertEquals("mill-7", cam.getEquipmentId());
        Blank blank = blanks.getByCamId(camId);
        assertEquals("mill-7", blank.getEquipmentId());
        assertEquals("D98mm-H18mm", blank.getSpecification());
        OrderCamNcFile moved = ncFiles.getById(nc.getId());
        assertEquals("mill-7", moved.getEquipmentId());
        // The NC file follows the job to mill-7, and its download status goes back to 0.
        assertEquals(0, moved.getNcDownloadStatus());
    }

    @Test
    void blockColletsAreRenumberedRemovedChangedAndAdded() throws Exception {
        // A random name suffix keeps each installed machine distinct across runs.
        int machine = client.install(102, 203, "P53 " + UUID.randomUUID().toString().substring(0, 8));
        String camId = client.addCam(machine, jigs.getByJigNameAndMachineId("P53-Multi-X", machine).getId(), 2, 1, 2);
        OrderCam cam = cams.getById(camId);
        // Collet 2 is renumbered to 3 and collet 1 is deleted, leaving only collet 3; the deleted
        // collet's blank stays in the store with isDelete set.
        post("changeCamCollect", Map.of("camId", camId, "oldColletId", 2, "newColletId", 3));
        post("deleteCamCollet", Map.of("camId", camId, "deleteColletIds", List.of(1)));
        assertEquals(List.of(3), camJigs.getByCamId(camId).stream().map(OrderCamJig::getColletId).toList());
        assertTrue(blanks.getByCamIdAndColletId(camId, 1).getIsDelete());

        Map<String, Object> colour = client.get("/cloudServer/cloud/cam/colorList").getJSONArray("data").getJSONObject(1);
        JSONObject changed = new JSONObject();
        changed.put("colletId", 3);
        changed.put("length", "15");
        changed.put("width", "14");
        changed.put("height", "12");
        changed.put("enlargeScale", "1");
        changed.put("hardness", 5600);
        changed.put("colorId", colour.get("id"));
        // Cloned so that the new collet 4 shares every size field with collet 3, plus the job's
        // material id.
        JSONObject added = (JSONObject) changed.clone();
        added.put("colletId", 4);
        added.put("userMaterialId", cam.getUserMaterialId());
        JSONObject req = new JSONObject();
        req.put("camId", camId);
        // type 2 updates collets: collet 3 exists and is changed, while collet 4 is new and is
        // added.
        req.put("type", 2);
        req.put("collets", List.of(changed, added));
        post("updateCamCloud", req);

        Map<Integer, OrderCamJig> byCollet = camJigs.getByCamId(camId).stream().collect(Collectors.toMap(OrderCamJig::getColletId, j -> j));
        assertEquals(List.of(3, 4), byCollet.keySet().stream().sorted().toList());
        // The specification is built in the order width, length, height: W14mm-L15mm-H12mm.
        assertEquals("W14mm-L15mm-H12mm", byCollet.get(3).getSpecification());
        assertEquals(colour.get("name"), byCollet.get(3).getColorName());
        Blank three = blanks.getByCamIdAndColletId(camId, 3);
        // Volume is width × length × height: 14 × 15 × 12 = 2520.
        assertEquals(0, new BigDecimal("2520").compareTo(three.getVolume()));
        assertEquals("W14mm-L15mm-H12mm", three.getSpecification());
        Blank four = blanks.getByCamIdAndColletId(camId, 4);
        assertNotNull(four);
        assertEquals(cam.getUserMaterialId(), four.getUserMaterialId());
        // The renumbering moved collet 2's blank to collet 3, so none is left under 2.
        assertNull(blanks.getByCamIdAndColletId(camId, 2));
    }
}
