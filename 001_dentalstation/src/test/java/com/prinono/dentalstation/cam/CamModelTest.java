/*
 * Checks the pool of CAD models waiting for CAM, through the /cam endpoints. Models are added with
 * the cadModels helper or saveCadModel, then paged and grouped by colour, height and material,
 * edited, moved to the processed list once a CAM job takes them, and deleted. Each test filters on
 * a colour of its own, so models created by other tests do not change its counts. The last test
 * builds a SQLite file in a CAM program folder and checks an MD5 lookup against it, using a
 * request that carries no token.
 */
package com.prinono.dentalstation.cam;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The pool of CAD models waiting for CAM (this class's models are colour C1). */
class CamModelTest extends CamTestSupport {

    /**
     * Filter fragments in single-quoted JSON that are passed through q. Keeping C1 and C3 apart
     * keeps the two tests' counts separate.
     */
    private static final String C1 = "'colorNames':['C1']";

    private static final String C3 = "'colorNames':['C3']";

    @Test
    void cadModelsArePooledBrowsedEditedAndRemoved() throws Exception {
        // Each spec is a comma-separated string whose third field is the colour the tests filter
        // on.
        List<String> ids = cadModels("j1-a,2,C1,8", "j1-b,2,C1,12");
        JSONObject page = post("/cam/toCamModelPage", q("{'current':1,'size':10,'filter':{'camType':true," + C1 + "}}"));
        assertEquals(2, page.getIntValue("total"));
        // The first row is the model created last. It reports a recommended height of 15.00, two
        // teeth and shape type 1.
        JSONObject b = page.getJSONArray("data").getJSONObject(0);
        assertEquals(ids.get(1), b.getString("id"));
        assertEquals(15.00, b.getDoubleValue("recommendHeight"));
        assertEquals(2, b.getIntValue("toothNum"));
        assertEquals(1, b.getIntValue("shapeType"));

        JSONArray colours = ok(post("/cam/getModelColorGroupCondition", q("{'camType':true," + C1 + "}")));
        assertEquals(2, colours.getJSONObject(0).getIntValue("count"));
        JSONArray heights = ok(post("/cam/getModelHeightGroupCondition", q("{'camType':true," + C1 + "}")));
        assertEquals(2, heights.size());
        JSONArray materials = ok(post("/cam/getModelMaterialGroupCondition", q("{'camType':true," + C1 + "}")));
        assertEquals("Zirconia", materials.getJSONObject(0).getString("materialName"));
        // Both C1 models count as waiting to be processed.
        assertEquals(2, this.<JSONObject>ok(post("/cam/getCamModelNum", q("{'processModelNumReq':{" + C1 + "},'processedModelNumReq':{" + C1 + "}}"))).getIntValue("processModelNum"));
        assertEquals(2, this.<JSONArray>ok(post("/cam/getModel", JSONArray.toJSONString(ids))).getJSONObject(0).getJSONArray("list").size());

        // Changing the colour to C2 moves this model out of the C1 filter, which is why the final
        // count filters on both C1 and C2.
        ok(post("/cam/updateCamModel", q("{'id':'" + ids.get(0) + "','colorName':'C2','userMaterialId':'2','materialName':'Zirconia','camStyleType':'1'}")));
        ok(post("/cam/updateCadModelScreenshots", q("{'modelId':'" + ids.get(0) + "','cadModelScreenshots':'shots/a.png'}")));
        JSONObject a = this.<JSONArray>ok(post("/cam/getModelCam", JSONArray.toJSONString(ids.subList(0, 1)))).getJSONObject(0);
        assertEquals("C2", a.getString("colorName"));
        assertEquals("shots/a.png", a.getString("cadModelScreenshots"));

        // One model is deleted logically through a form parameter and the other by an id list.
        // Afterwards neither appears in the waiting page.
        ok(call(MockMvcRequestBuilders.post("/cam/logicDeleteModel").param("modelId", ids.get(0)).header("token", token)));
        ok(post("/cam/deleteModelByIds", JSONArray.toJSONString(ids.subList(1, 2))));
        assertEquals(0, post("/cam/toCamModelPage", q("{'current':1,'size':10,'filter':{'camType':true,'colorNames':['C1','C2']}}")).getIntValue("total"));
    }

    @Test
    void modelsWithoutMaterialHeightOrFileAreHandled() throws Exception {
        // one of a material this station lacks and with no height yet, one whose file is not in yet
        List<String> ids = this.<JSONArray>ok(post("/cam/saveCadModel", q("[{'name':'j1-e.stl','path':'cad/j1-e.stl','tooth':'21','materialName':'Zirconia',"
                + "'userMaterialId':'999','colorName':'C5','camStyleType':'1'},{'name':'j1-f.stl','path':'','tooth':'22','materialName':'Zirconia',"
                + "'userMaterialId':'2','colorName':'C5','cadModelHeight':8,'camStyleType':'1'}]"))).toJavaList(String.class);
        JSONObject page = post("/cam/toCamModelPage", q("{'current':1,'size':10,'filter':{'camType':true,'colorNames':['C5']}}"));
        // Only the first model is paged. The one saved with an empty path stays out of the pool,
        // while the one with material id 999 and no height is still listed.
        assertEquals(1, page.getIntValue("total"));
        assertEquals(ids.get(0), page.getJSONArray("data").getJSONObject(0).getString("id"));
        assertEquals(1, this.<JSONArray>ok(post("/cam/getModel", JSONArray.toJSONString(ids.subList(0, 1)))).getJSONObject(0).getJSONArray("list").size());
    }

    @Test
    void heightRangesFilterOnTheRecommendedHeightAndCamedModelsMoveToProcessed() throws Exception {
        List<String> ids = cadModels("j1-c,2,C3,8", "j1-d,2,C3,12");
        // The range 9-11 matches only the first model, whose given height is 8, so the filter runs
        // on the recommended height rather than the given one.
        JSONArray inRange = ok(post("/cam/toCamModelPage", q("{'current':1,'size':10,'filter':{'camType':true," + C3 + ",'cadModelHeights':['9-11']}}")));
        assertEquals(List.of(ids.get(0)), inRange.stream().map(m -> ((JSONObject) m).getString("id")).toList());
        // Before any CAM job takes the model, the MD5 lookup reports false.
        assertFalse(flag(get("/cam/judgeCadModelByMd5?md5=md5-j1-c")));

        // the CAM program reports the model as taken into a CAM job
        ok(post("/cloudServer/cloud/cam/updateCamOrder", q("{'camOrderId':0,'type':3,'fileModelIds':[" + ids.get(0) + "]}")));
        // Type 3 sent to updateCamOrder with camOrderId 0 moves the model to the processed page
        // (camType false), and the MD5 lookup then reports true.
        JSONArray processed = ok(post("/cam/toCamModelPage", q("{'current':1,'size':10,'filter':{'camType':false," + C3 + "}}")));
        assertEquals(ids.get(0), processed.getJSONObject(0).getString("id"));
        assertTrue(flag(get("/cam/judgeCadModelByMd5?md5=md5-j1-c")));
    }

    @Test
    void camProgramsLocalModelListIsCheckedByMd5WithoutLogin() throws Exception {
        // Builds database/DatabaseModelSign.db inside a temporary folder, holding a
        // ModelListRecord table with one MD5 row.
        Path cam = Files.createTempDirectory("cam-program");
        Files.createDirectories(cam.resolve("database"));
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + cam.resolve("database/DatabaseModelSign.db"))) {
            c.createStatement().execute("create table ModelListRecord (ModelMD5 text)");
            c.createStatement().execute("insert into ModelListRecord values ('0cc175b9c0f1b6a831c399e269772661')");
        }
        // The stored MD5 is found and a different one is not. A folder with no database answers
        // false rather than failing.
        assertTrue(local(cam + "/", "0cc175b9c0f1b6a831c399e269772661"));
        assertFalse(local(cam + "/", "92eb5ffee6ae2fec3ad71c777531578f"));
        assertFalse(local(cam + "/missing/", "0cc175b9c0f1b6a831c399e269772661"));
    }

    /**
     * Posts the folder and the MD5 without a token header, so the endpoint has to answer without a
     * login.
     */
    private boolean local(String camPath, String md5) throws Exception {
        return flag(call(MockMvcRequestBuilders.post("/cam/judgeCamLocalModelByMd5").contentType(MediaType.APPLICATION_JSON)
                .content(q("{'camPath':'" + camPath + "','md5':'" + md5 + "'}"))));
    }
}
