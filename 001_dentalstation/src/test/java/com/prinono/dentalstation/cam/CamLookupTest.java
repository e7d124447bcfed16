/*
 * Checks the lookups offered while setting up a CAM job. These cover blank colours per material,
 * blanks filtered by colour and height, the recommended height, specification counts, and the
 * machines that fit a material or a CAM job. The machine() helper supplies the machine and jig ids
 * used for addCam and for the specification lookup. Blanks and machines created here carry
 * test-specific names, so the assertions can pick them out of shared lists.
 */
package com.prinono.dentalstation.cam;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bson.Document;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Blanks, colours and machines offered for a CAM job. */
class CamLookupTest extends CamTestSupport {

    @Test
    void eachMaterialOffersItsBlankColours() throws Exception {
        JSONArray list = ok(get("/cam/getColorList"));
        // Keyed by material name, with colour names gathered into sets, so the order the endpoint
        // lists them in does not matter.
        Map<String, Set<String>> colours = new HashMap<>();
        for (JSONObject m : list.toJavaList(JSONObject.class)) {
            colours.put(m.getString("materialName"), m.getJSONArray("colorList").stream().map(c -> ((JSONObject) c).getString("name")).collect(Collectors.toSet()));
        }
        assertEquals(Set.of("A1", "A2", "A3", "B1", "Default"), colours.get("Zirconia"));
        assertEquals(Set.of("A2", "pink"), colours.get("BicolorPMMA"));
        assertEquals(Set.of("blue", "green", "beige", "pink"), colours.get("Wax"));

        // the Wax blank sent without a colorId takes its colour by name
        int[] machine = machine();
        // The first blue Wax blank returned is reused directly as the specification sent to
        // addCam.
        JSONObject wax = this.<JSONArray>ok(post("/cam/getEmbryopieces", q("{'type':1,'color':'blue'}"))).getJSONObject(0);
        wax.put("strategyMachineId", machine[0]);
        wax.put("jigId", machine[1]);
        wax.put("userMaterialId", String.valueOf(mongo.getCollection("userMaterial").find(new Document("materialName", "Wax")).first().get("_id")));
        // The body is built by hand rather than with q, because toJSONString already writes double
        // quotes.
        String camId = ok(post("/cam/addCam", "{\"specifications\":[" + wax.toJSONString() + "]}"));
        Document jig = mongo.getCollection("orderCamJig").find(new Document("camId", camId)).first();
        // The colour stored on the job's jig matches blue's id. It is read as a Number and
        // compared as a long, since the stored numeric type may differ.
        assertEquals(colorId("blue"), ((Number) jig.get("color", Document.class).get("id")).longValue());
    }

    @Test
    void blanksAndMachinesAreFoundForAJob() throws Exception {
        int[] machine = machine();
        JSONArray pieces = ok(post("/cam/getEmbryopieces", q("{'type':1,'color':'A1','height':'12'}")));
        assertFalse(pieces.isEmpty());
        for (JSONObject p : pieces.toJavaList(JSONObject.class)) {
            assertEquals("A1", p.getString("colorName"));
            // Every blank returned is strictly taller than the requested 12.
            assertTrue(p.getDoubleValue("height") > 12, p.toJSONString());
        }
        // The largest model height times the scale gives the result: 12.5 × 1.25 = 15.625, rounded
        // to 15.63. The 10.2 model does not affect it.
        assertEquals(15.63, this.<Number>ok(post("/cam/getRecommendHeight", q("{'cadModelHeights':[10.2,12.5],'enlargeScale':'1.2500'}"))).doubleValue());

        blank("J3-spec-1", "2", (int) colorId("D2"), 20);
        blank("J3-spec-2", "2", (int) colorId("D2"), 20);
        JSONArray specs = ok(post("/cam/getSpecifications", q("{'material':'Zirconia','strategyMachineId':" + machine[0] + ",'jigId':" + machine[1] + "}")));
        JSONObject ml = specs.toJavaList(JSONObject.class).stream().filter(s -> "2".equals(s.getString("userMaterialId"))).findFirst().orElseThrow();
        // The spec map counts blanks of material 2 per specification; the two 20-high blanks saved
        // above give 2 for D98mm-H20mm.
        assertEquals(2, ml.getJSONObject("map").getIntValue("D98mm-H20mm"));
        // The height of the blanks just saved appears among the historical blank heights.
        assertTrue(this.<JSONObject>ok(get("/cam/getHistoryUserMaterial")).getJSONArray("blankHeights").contains(20));

        JSONArray mills = ok(post("/cam/getEquipmentsByMaterial", q("{'embType':1,'materialName':'Zirconia'}")));
        assertTrue(mills.stream().anyMatch(m -> "C420".equals(((JSONObject) m).getString("machineType"))));
        assertFalse(this.<JSONArray>ok(get("/cam/getEquipmentMaterials")).isEmpty());
        JSONObject round = this.<JSONObject>ok(get("/cam/getEmbEquipment")).getJSONArray("embEquipmentDtos").getJSONObject(0);
        assertEquals(1, round.getIntValue("embType"));
        assertEquals("C420", round.getJSONArray("strategyMachines").getJSONObject(0).getString("type"));

        String mill = equipment("J3-mill", "SN-J3", "host-j3");
        String camId = camOnBlank(blank("J3-cam", "2", (int) colorId("D2"), 16));
        // before its NC, any machine that takes the CAM's blank type
        List<JSONObject> forCam = this.<JSONArray>ok(get("/cam/getEquipmentsByCamId?camId=" + camId)).toJavaList(JSONObject.class);
        assertTrue(forCam.stream().anyMatch(e -> mill.equals(e.getString("equipmentId"))));
        assertTrue(forCam.stream().allMatch(e -> e.getJSONArray("embTypes").contains(1)), forCam.toString());
        List<JSONObject> forNc = this.<JSONArray>ok(get("/cam/getEquipmentsByCamIdForSendNc?camId=" + camId)).toJavaList(JSONObject.class);
        assertTrue(forNc.stream().anyMatch(e -> mill.equals(e.getString("equipmentId"))));
        assertTrue(this.<JSONArray>ok(get("/cam/getEquipmentsById?id=" + mill)).toJavaList(JSONObject.class).stream().anyMatch(e -> "J3-mill".equals(e.getString("equipmentName"))));
        assertTrue(this.<JSONArray>ok(get("/cam/getEquipmentOnlineStatus")).toJavaList(JSONObject.class).stream().anyMatch(e -> "J3-mill".equals(e.getString("name"))));
        // For a single 11-high model at scale 1.25, the endpoint reports that a blank is
        // recommended.
        assertTrue(this.<JSONObject>ok(post("/cam/getRecommendEmb", q("{'cadModelHeights':[11],'enlargeScale':'1.25'}"))).getBooleanValue("isRecommendEmb"));
    }
}
