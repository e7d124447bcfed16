/*
 * Drives the auto and semi-auto CAM flows through the CamTestSupport helpers and checks the stored
 * Mongo documents directly. A batch is saved from CAD model ids, which marks them as taken.
 * startAutoCam then groups the models by colour onto a fitting blank, binds that blank to the new
 * CAM job, and sends models with no fitting blank back to the pool. Later steps cover milling
 * confirmation of a job's NC and assigning the job to a machine. Semi-auto starts also cover
 * abandoning a job, deleting its batch, and refusing a start on a CAM that another user holds.
 */
package com.prinono.dentalstation.cam;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Auto-CAM (this class's models are of user material 1 in the colours D2, D3 and D4). */
class AutoCamTest extends CamTestSupport {

    /**
     * Body fragment spliced into single-quoted request bodies. The App entry is echoed back as the
     * exeStart name in the start response.
     */
    private static final String REGISTRY = "'workspace':'/tmp/ws','registrList':[{'key':'Path','value':'/opt/cam/'},{'key':'App','value':'Cam.exe'}]";

    /**
     * Fetches a batch's detail. It holds the started jobs under orderAutoCams and the models left
     * without a blank under autoCamNoFoundModels.
     */
    private JSONObject batch(String id) throws Exception {
        return ok(get("/cam/getAutoCamDetailById?autoCamBatchId=" + id));
    }

    /**
     * Asks for one model and reads the first entry. Across these tests, 1 means the model is held
     * by a batch or job and 0 means it is back in the pool.
     */
    private int camStatus(String modelId) throws Exception {
        return this.<JSONArray>ok(post("/cam/getModelCam", "[\"" + modelId + "\"]")).getJSONObject(0).getIntValue("camStatus");
    }

    @Test
    void autoCamStartsAJobOnAFittingBlankAndReportsTheModelsWithoutOne() throws Exception {
        // This config turns milling confirmation on (autoMilling 2). The later check that a new NC
        // starts unconfirmed depends on it.
        ok(post("/cam/saveAutoCamConfig", q("{'start':true,'misfits':[1,3],'different':1,'autoMilling':2,'residualLimitationsPercentage':0.3}")));
        assertEquals(2, this.<JSONObject>ok(get("/cam/getAutoCamConfig")).getIntValue("autoMilling"));
        // A single D2 blank, so only the D2 models can be placed, and the D3 model must end up in
        // the not-found list.
        String blankId = blank("J8-disc", "1", (int) colorId("D2"), 14);
        List<String> models = cadModels("j8-a,1,D2,10", "j8-b,1,D2,9", "j8-c,1,D3,10");

        // Saving the batch already takes the models out of the pool, before any CAM is started.
        String batchId = ok(post("/cam/saveAutoCamBatch", JSONArray.toJSONString(models)));
        assertEquals(1, camStatus(models.get(0)));
        // toJSONString writes double quotes, so they are swapped to single quotes to match the
        // rest of the body passed to q.
        JSONArray started = ok(post("/cam/startAutoCam", q("{'fileModelIds':" + JSONArray.toJSONString(models).replace('"', '\'') + ",'autoCamBatchId':'" + batchId + "'," + REGISTRY + "}")));
        // Three models produce one job: both D2 models share the D2 blank, and the D3 model is
        // left without one.
        assertEquals(1, started.size());
        String camId = started.getJSONObject(0).getString("camId");
        assertEquals("Cam.exe", started.getJSONObject(0).getJSONObject("startCamRes").getJSONObject("exeStart").getString("name"));
        // The blank document now carries the job's camId, which binds that blank to the job.
        assertEquals(camId, mongo.getCollection("blank").find(new Document("_id", blankId)).first().getString("camId"));

        // the two D2 models went into one job on the D2 disc; the D3 model found no blank and went back to the pool
        JSONObject detail = batch(batchId);
        JSONObject job = detail.getJSONArray("orderAutoCams").getJSONObject(0);
        assertEquals(camId, job.getString("camId"));
        assertEquals(2, job.getIntValue("modelNum"));
        assertEquals("J8-disc", job.getString("batch"));
        JSONObject lack = detail.getJSONArray("autoCamNoFoundModels").getJSONObject(0);
        assertEquals(List.of(models.get(2)), lack.getJSONArray("noFoundModelIds").toJavaList(String.class));
        assertEquals("D3", lack.getString("colorName"));
        assertEquals(0, camStatus(models.get(2)));

        // with milling confirmation on, the NC of the auto job waits until it is confirmed
        String orderAutoCamId = job.getString("id");
        // The NC is uploaded against the auto job's id; that link is what makes it wait for
        // milling confirmation.
        String ncId = uploadNc(camId, models.get(0), "J8-auto.nc", orderAutoCamId);
        assertFalse(mongo.getCollection("orderCamNcFile").find(new Document("_id", ncId)).first().getBoolean("autoMillingConfirm"));
        ok(get("/cam/confirmMilling?ncId=" + ncId + "&id=" + orderAutoCamId));
        assertTrue(mongo.getCollection("orderCamNcFile").find(new Document("_id", ncId)).first().getBoolean("autoMillingConfirm"));
        // Confirming milling moves the auto job to status 3.
        assertEquals(3, this.<JSONObject>ok(get("/cam/getAutoCamModelDetailById?id=" + orderAutoCamId)).getIntValue("status"));

        JSONArray page = ok(post("/cam/autoCamBatchPage", q("{'current':1,'size':50,'filter':{'type':0}}")));
        assertTrue(page.stream().anyMatch(b -> batchId.equals(((JSONObject) b).getString("id"))));
        // once the job is on a machine, the batch's boxes are listed by machine
        String mill = equipment("J8-mill", "SN-J8", "host-j8");
        // Putting the job on a machine is what makes the batch's box distribution list that
        // machine.
        ok(post("/cam/updateCam", q("{'camOrderId':'" + camId + "','equipmentId':'" + mill + "','equipmentName':'J8-mill'}")));
        JSONObject boxes = this.<JSONArray>ok(post("/cam/getBoxDistribution", q("{'autoCamBatchId':'" + batchId + "'}"))).getJSONObject(0);
        assertEquals("J8-mill", boxes.getString("equipmentName"));
        // No box has been assigned, and the distribution reports that as the string None.
        assertEquals("None", boxes.getJSONArray("equipments").getJSONObject(0).getString("boxNum"));
    }

    @Test
    void onlyModelsOfShapesAutoCamNestsAreOfferedAndAuthorised() throws Exception {
        // user material 1 is a zirconia disc, 5 a glass block, 7 a premill bar
        List<String> models = cadModels("j8-round,1,D4,10", "j8-cube,5,D4,10,Glass", "j8-bar,7,D4,10,Premill");
        JSONObject offered = ok(post("/cam/getAutoModel", JSONArray.toJSONString(models)));
        // Only the first two models are offered, so the bar model is left out.
        assertEquals(models.subList(0, 2), offered.getJSONArray("models").stream().map(m -> ((JSONObject) m).getString("id")).toList());

        // The functionMap only grants zirconia. The round model is authorised, and the glass
        // model's material is reported back under materialNames.
        JSONObject auth = ok(post("/cam/camAuth", q("{'modelIds':" + JSONArray.toJSONString(models).replace('"', '\'')
                + ",'onlineAuth':{'functionMap':{'materialType.zirconia':0,'restorationType.1':0}}}")));
        assertEquals(List.of(models.get(0)), auth.getJSONArray("modelIds").toJavaList(String.class));
        assertEquals(List.of("Glass"), auth.getJSONArray("materialNames").toJavaList(String.class));
        // With no onlineAuth at all, the same request is answered with code 1053 instead of data.
        assertEquals(1053, post("/cam/camAuth", q("{'modelIds':['" + models.get(0) + "']}")).getIntValue("code"));
    }

    @Test
    void semiAutoJobsAreStartedOnAChosenCamAndAbandonedOnesGiveTheirModelsBack() throws Exception {
        // camOnBlank gives a ready CAM job on a fresh D4 blank, and semi-auto starts are then
        // aimed at that job.
        String camId = camOnBlank(blank("J8-semi", "1", (int) colorId("D4"), 16));
        List<String> models = cadModels("j8-s1,1,D4,10", "j8-s2,1,D4,10");
        // The body is left open, so each call appends its own model array and closing brace.
        String semi = "{'camId':'" + camId + "','startupType':1,'localPath':'/tmp/ws/local/'," + REGISTRY + ",'fileModelIds':";

        JSONObject started = this.<JSONArray>ok(post("/cam/startSemiAutoCam", q(semi + "['" + models.get(0) + "']}"))).getJSONObject(0);
        // typesetting is false for a start that went through; the refused start below reports
        // true.
        assertFalse(started.getJSONObject("startCamRes").getBooleanValue("typesetting"));
        String batchId = started.getString("autoCamBatchId");
        JSONObject job = batch(batchId).getJSONArray("orderAutoCams").getJSONObject(0);
        assertEquals(1, camStatus(models.get(0)));
        // Abandoning the job returns its model to the pool and sets the job's status to 4.
        ok(get("/cam/obsolete?id=" + job.getString("id")));
        assertEquals(0, camStatus(models.get(0)));
        assertEquals(4, this.<JSONObject>ok(get("/cam/getAutoCamModelDetailById?id=" + job.getString("id"))).getIntValue("status"));
        // Deleting the batch removes it from the batch page.
        ok(get("/cam/deleteAutoCamBatch?id=" + batchId));
        JSONArray page = ok(post("/cam/autoCamBatchPage", q("{'current':1,'size':50,'filter':{'type':0}}")));
        assertTrue(page.stream().noneMatch(b -> batchId.equals(((JSONObject) b).getString("id"))));

        // the same CAM is now held by the administrator: another staff member's semi-auto start is rolled back
        ok(post("/staff/save", q("{'staffName':'Carla','jobNumber':'j8-carla','password':'pw','role':'staff'}")));
        // Logs the new staff member in, so the next start runs under a non-admin token.
        String carla = this.<String>ok(call(MockMvcRequestBuilders.post("/login/token").contentType(MediaType.APPLICATION_JSON).content(q("{'jobNumber':'j8-carla','password':'pw'}"))));
        // The admin starts the same CAM, which leaves it held by the admin when the staff member
        // tries.
        ok(post("/cam/startCam", q("{'id':'" + camId + "','startupType':0,'fileModelIds':[]," + REGISTRY + "}")));
        JSONObject refused = this.<JSONArray>ok(call(postAs(carla, "/cam/startSemiAutoCam", q(semi + "['" + models.get(1) + "']}")))).getJSONObject(0);
        assertTrue(refused.getJSONObject("startCamRes").getBooleanValue("typesetting"));
        assertEquals(0, camStatus(models.get(1)));
        // The refused start still creates a batch, stored with status 4, and its model stays in
        // the pool.
        assertEquals(4, mongo.getCollection("autoCamBatch").find(new Document("_id", refused.getString("autoCamBatchId"))).first().getInteger("status"));
    }
}
