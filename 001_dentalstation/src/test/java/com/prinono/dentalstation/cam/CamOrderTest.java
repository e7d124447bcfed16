/*
 * Follows a CAM order placed on a stocked blank through the /cam endpoints. Helpers create the
 * blanks and CAD models, and the models are attached to the job with updateCamOrder. startCam then
 * returns the program to launch, the start file to write and the callback path. Other tests cover
 * finishing, deleting, restoring and fully deleting a job, a second staff member starting a job
 * that is already held, releasing models back to the waiting pool, reshaping or completing single
 * models, adding jigs that bring their own blanks, and the file lists a client downloads.
 */
package com.prinono.dentalstation.cam;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A CAM order on a stocked blank, from its creation to its deletion. */
class CamOrderTest extends CamTestSupport {

    /**
     * The workspace sent with each request. The job folder paths in the responses are built under
     * it.
     */
    private static final String WS = "/tmp/station-ws";

    /**
     * The registry entries Path and App come back as the exe path and name. extra is inserted
     * before the closing brace, so it has to start with a comma.
     */
    private String start(String token, String camId, List<String> models, String extra) throws Exception {
        return "{'id':'" + camId + "','workspace':'" + WS + "','startupType':0,'fileModelIds':" + JSON.toJSONString(models).replace('"', '\'')
                + ",'registrList':[{'key':'Path','value':'/opt/cam/'},{'key':'App','value':'Cam.exe'}]" + extra + "}";
    }

    /**
     * Type 1 attaches the models to the job. The list's toString, with spaces removed, is written
     * as the array, so each id goes in unquoted.
     */
    private void addModels(String camId, List<String> models) throws Exception {
        // the CAM program puts the models into its job
        ok(post("/cloudServer/cloud/cam/updateCamOrder", q("{'camOrderId':" + camId + ",'type':1,'fileModelIds':" + models.toString().replace(" ", "") + "}")));
    }

    /**
     * Returns the first ten rows of a history list for the given filter fields.
     */
    private JSONArray history(String url, String filter) throws Exception {
        return ok(post(url, q("{'current':1,'size':10,'filter':{" + filter + "}}")));
    }

    @Test
    void camOrderOnAStockedBlankIsStartedFinishedDeletedAndRestored() throws Exception {
        String blankId = blank("J4-main", "1", (int) colorId("B1"), 14);
        List<String> models = cadModels("j4-a,1,B1,10", "j4-b,1,B1,9");
        String camId = camOnBlank(blankId);
        addModels(camId, models);

        JSONObject started = ok(post("/cam/startCam", q(start(token, camId, models, ""))));
        JSONObject exe = started.getJSONObject("exeStart");
        assertEquals("/opt/cam/", exe.getString("path"));
        assertEquals("Cam.exe", exe.getString("name"));
        List<String> args = exe.getJSONArray("extraParamList").toJavaList(String.class);
        // The program receives netcall, then the start file's relative path, which is numbered and
        // ends in the job id, then the language.
        assertEquals("netcall", args.get(0));
        assertTrue(args.get(1).matches("UPlinkStartUp/\\d+-" + camId + "\\.json"), args.get(1));
        assertEquals("uplinkLanguage=English", args.get(2));
        // The start file is written under the exe path and carries a non-empty encryption field.
        assertEquals("/opt/cam/" + args.get(1), started.getJSONObject("writeFile").getString("filePath"));
        assertFalse(started.getJSONObject("writeFile").getJSONObject("data").getString("encryption").isEmpty());
        assertTrue(started.getJSONArray("callBackJsonAbsolutePath").getString(0).startsWith(WS + "/Jobs/" + camId + "/callBack_"));

        JSONObject detail = ok(get("/cam/getCamDetailById?camId=" + camId));
        // A started job has camStatus 1, and updateFinishCamStatus raises it to 2.
        assertEquals(1, detail.getIntValue("camStatus"));
        assertEquals("J4-main", detail.getString("batch"));
        assertEquals("C420-G", detail.getString("jigName"));
        assertEquals(2, detail.getJSONArray("modelDtos").size());

        ok(get("/cam/updateFinishCamStatus?id=" + camId));
        assertEquals(2, this.<JSONObject>ok(get("/cam/getCamDetailById?camId=" + camId)).getIntValue("camStatus"));

        // deleteCam hides the job from the normal history but keeps it listed under isDelete true,
        // and restoreByIds brings it back.
        ok(get("/cam/deleteCam?id=" + camId));
        assertTrue(history("/cam/historyCamPage", "'ids':['" + camId + "']").isEmpty());
        assertEquals(1, history("/cam/historyCamPage", "'ids':['" + camId + "'],'isDelete':true").size());
        ok(post("/cam/restoreByIds", "[\"" + camId + "\"]"));
        assertEquals("J4-main", history("/cam/historyCamPage", "'ids':['" + camId + "']").getJSONObject(0).getString("camName"));
        assertEquals(1, history("/cam/historyCamPage", "'ids':['" + camId + "'],'strategyMachineNames':['" + detail.getString("strategyMachineName")
                + "'],'strategyMachineIds':[" + machine()[0] + "]").size());
        // The blank history still links the job to the blank it was placed on.
        assertEquals(blankId, history("/cam/historyBlankPage", "'ids':['" + camId + "'],'isUsed':true").getJSONObject(0).getString("blankId"));

        // completelyDelete returns the job folder under WS for the client to remove, and the job
        // then disappears from the history.
        JSONArray paths = ok(post("/cam/completelyDelete", q("{'ids':['" + camId + "'],'workspace':'" + WS + "'}")));
        assertEquals(List.of(WS + "/Jobs/" + camId + "/"), paths.toJavaList(String.class));
        assertTrue(history("/cam/historyCamPage", "'ids':['" + camId + "']").isEmpty());
    }

    @Test
    void camHeldByAnotherStaffMemberIsNotTakenOverUnlessLocked() throws Exception {
        String camId = camOnBlank(blank("J4-held", "1", (int) colorId("B1"), 16));
        List<String> models = cadModels("j4-c,1,B1,10");
        ok(post("/staff/save", q("{'staffName':'Bob','jobNumber':'j4-bob','password':'pw','role':'staff'}")));
        String bob = this.<String>ok(call(MockMvcRequestBuilders.post("/login/token").contentType(MediaType.APPLICATION_JSON).content(q("{'jobNumber':'j4-bob','password':'pw'}"))));

        ok(post("/cam/startCam", q(start(token, camId, models, ""))));
        // The first start holds the job for the logged-in user. A start by the second staff member
        // is refused: typesetting is true, the holder's name is given, and there is no exeStart.
        JSONObject refused = ok(call(postAs(bob, "/cam/startCam", q(start(bob, camId, models, "")))));
        assertTrue(refused.getBooleanValue("typesetting"));
        assertEquals("Admin", refused.getString("staffName"));
        assertNull(refused.get("exeStart"));
        assertEquals("Admin", history("/cam/historyCamPage", "'ids':['" + camId + "']").getJSONObject(0).getString("staffName"));

        // With isLockStart, the second member's start goes through and the job's staff name
        // switches to them.
        JSONObject locked = ok(call(postAs(bob, "/cam/startCam", q(start(bob, camId, models, ",'isLockStart':true")))));
        assertFalse(locked.getBooleanValue("typesetting"));
        assertEquals("Bob", history("/cam/historyCamPage", "'ids':['" + camId + "']").getJSONObject(0).getString("staffName"));
    }

    @Test
    void releaseReturnsTheModelsAndExhaustingMarksTheBlank() throws Exception {
        String camId = camOnBlank(blank("J4-release", "1", (int) colorId("B4"), 14));
        List<String> models = cadModels("j4-d,1,B4,10");
        addModels(camId, models);
        String pending = "{'current':1,'size':10,'filter':{'camType':true,'colorNames':['B4']}}";
        // Models attached to a job leave the waiting pool.
        assertEquals(0, post("/cam/toCamModelPage", q(pending)).getIntValue("total"));

        // An isExhausted value of false is stored on the blank's history row.
        ok(get("/cam/updateIsExhausted?id=" + camId + "&isExhausted=false"));
        assertFalse(history("/cam/historyBlankPage", "'ids':['" + camId + "']").getJSONObject(0).getBooleanValue("isExhausted"));

        // releaseCam returns the model to the pool and leaves the job in the deleted history.
        ok(get("/cam/releaseCam?id=" + camId));
        assertEquals(1, post("/cam/toCamModelPage", q(pending)).getIntValue("total"));
        assertEquals(1, history("/cam/historyCamPage", "'ids':['" + camId + "'],'isDelete':true").size());
    }

    @Test
    void updateCamReshapesCompletesOrMovesTheJob() throws Exception {
        String camId = camOnBlank(blank("J4-update", "1", (int) colorId("C4"), 14));
        List<String> models = cadModels("j4-e,1,C4,10", "j4-f,1,C4,10");
        addModels(camId, models);

        // Type 2 sends one model back to the pool with redoModel 1, and type 3 gives the other
        // camStatus 2.
        ok(post("/cam/updateCam", q("{'camOrderId':'" + camId + "','type':2,'fileModelIds':['" + models.get(0) + "']}")));
        JSONObject redo = this.<JSONArray>ok(post("/cam/toCamModelPage", q("{'current':1,'size':10,'filter':{'camType':true,'colorNames':['C4']}}"))).getJSONObject(0);
        assertEquals(models.get(0), redo.getString("id"));
        assertEquals(1, redo.getIntValue("redoModel"));

        ok(post("/cam/updateCam", q("{'camOrderId':'" + camId + "','type':3,'fileModelIds':['" + models.get(1) + "']}")));
        assertEquals(2, this.<JSONArray>ok(post("/cam/getModelCam", "[\"" + models.get(1) + "\"]")).getJSONObject(0).getIntValue("camStatus"));

        // a deleted model of a vanished order cannot be sent back to reshaping
        ok(post("/cam/deleteModelByIds", "[\"" + models.get(1) + "\"]"));
        // Once its model has been deleted, sending that model back to reshaping fails with code
        // 1036.
        assertEquals(1036, post("/cam/updateCam", q("{'camOrderId':'" + camId + "','type':2,'fileModelIds':['" + models.get(1) + "']}")).getIntValue("code"));

        // A request carrying silo and no type changes the job's silo.
        ok(post("/cam/updateCam", q("{'camOrderId':'" + camId + "','silo':3}")));
        assertEquals(3, this.<JSONObject>ok(get("/cam/getCamDetailById?camId=" + camId)).getIntValue("silo"));
    }

    @Test
    void jigsAddedToAJobEachBringTheirOwnBlank() throws Exception {
        int[] m = machine();
        String camId = camOnBlank(blank("J4-jigs", "1", (int) colorId("A3"), 14));
        JSONObject cube = this.<JSONArray>ok(post("/cam/getEmbryopieces", q("{'type':2,'color':'A2'}"))).getJSONObject(0);
        // A cube blank spec for A2 is fetched, then given its own batch, collet, machine and jig
        // before it is added to the job.
        cube.putAll(JSONObject.parseObject(q("{'userMaterialId':'5','colletId':2,'batch':'J4-cube','strategyMachineId':" + m[0] + ",'jigId':" + m[1] + "}")));
        ok(post("/cam/addCamJigs", "{\"camOrderId\":\"" + camId + "\",\"specifications\":[" + cube.toJSONString() + "]}"));

        JSONArray blanks = history("/cam/historyBlankPage", "'ids':['" + camId + "']");
        // The job now holds two blanks. The added one keeps collet 2, the cube specification and
        // colour A2.
        assertEquals(2, blanks.size());
        JSONObject added = blanks.stream().map(b -> (JSONObject) b).filter(b -> "J4-cube".equals(b.getString("batch"))).findFirst().orElseThrow();
        assertEquals(2, added.getIntValue("colletId"));
        assertEquals("W14mm-L18mm-H12mm", added.getString("specification"));
        assertEquals("A2", added.getString("colorName"));
    }

    @Test
    void filesOfAJobAreDescribedForTheClient() throws Exception {
        String camId = camOnBlank(blank("J4-files", "1", (int) colorId("A1"), 14));
        List<String> models = cadModels("j4-g,1,A1,10");
        addModels(camId, models);

        JSONObject temp = ok(post("/cam/camTempDownloadFileV2", q("{'orderId':'" + camId + "','workspace':'" + WS + "'}")));
        // The temp download unpacks into Jobs/<camId>/Orders/<camId>/ under the workspace.
        assertEquals(WS + "/Jobs/" + camId + "/Orders/" + camId + "/", temp.getJSONObject("tempFile").getString("zipTarget"));
        JSONObject old = ok(post("/cam/camOldModelDownload", q("{'camId':'" + camId + "','workspace':'" + WS + "'}")));
        // The old-model download lists the attached model ids in the order they were added.
        assertEquals(models, old.getJSONArray("modelIds").toJavaList(String.class));
        JSONObject model = this.<JSONArray>ok(post("/cam/camModelDownloadFile", q("{'fileModelIds':['" + models.get(0) + "'],'workspace':'" + WS + "'}"))).getJSONObject(0);
        // Model downloads point at the model's own key in the dental-station bucket.
        assertEquals("cad/j4-g.stl", model.getString("ossPath"));
        assertEquals("dental-station", model.getString("bucket"));
        assertEquals("cad/j4-g.stl", this.<JSONArray>ok(post("/cam/cadModelDownload", q("{'fileModelIds':['" + models.get(0) + "'],'path':'" + WS + "/'}"))).getJSONObject(0).getString("ossPath"));

        JSONObject full = ok(get("/cam/getFullAddCamReq?modelId=" + models.get(0)));
        // For this model, the full add request proposes a D98mm-H14mm disc.
        assertEquals("D98mm-H14mm", full.getJSONObject("specification").getString("specification"));
        // the first machine whose jig takes a zirconia disc (other tests install more C420s than machine())
        JSONArray mills = ok(get("/strategy/getListByShapeAndMaterial?embTypeCode=1&materialName=Zirconia"));
        assertEquals(mills.getJSONObject(0).getIntValue("id"), full.getJSONObject("specification").getIntValue("strategyMachineId"));
        // getMaxId returns a number above this job's id.
        assertTrue(Integer.parseInt(this.<String>ok(get("/cam/getMaxId"))) > Integer.parseInt(camId));
    }
}
