/*
 * Checks, without a login, the reference data that CAM and CAD clients read under
 * /cloudServer/cloud. This covers the colour, material, blank and machine lists, the paged
 * user-material list, finish materials with their block sizes, and the materials one CAM job may
 * use. Every request goes through a StrategyClient that holds an empty token. The get() helper
 * adds the common path prefix and fails the test unless the body's code is 200. The last test
 * first installs a machine and a CAM job with an admin token, so that the anonymous query has a
 * job to resolve.
 */
package com.prinono.dentalstation;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 1: reference data the CAM and CAD programs read from /cloudServer/cloud without a login. */
class CamCloudReferenceTest extends StationTest {

    /**
     * Created again before each test with an empty token, so every call made through it goes out
     * unauthenticated.
     */
    StrategyClient anonymous;

    @BeforeEach
    void client() {
        anonymous = new StrategyClient(mvc, "");
    }

    /**
     * Adds the shared path prefix and asserts that the reply code is 200. The URL and the whole
     * reply go into the failure message, so a refused endpoint shows which one it was. Callers
     * then read data from the returned body.
     */
    JSONObject get(String url) throws Exception {
        JSONObject r = anonymous.get("/cloudServer/cloud" + url);
        assertEquals(200, r.getIntValue("code"), url + " " + r);
        return r;
    }

    @Test
    void theCamProgramReadsColoursMaterialsBlanksAndMachines() throws Exception {
        // Each list is only checked for one known entry, so extra rows added by other tests do not
        // break these checks.
        assertTrue(get("/cam/colorList").getJSONArray("data").stream().anyMatch(c -> "A1".equals(((JSONObject) c).getString("name"))));
        assertTrue(get("/cam/materialList").getJSONArray("data").stream().anyMatch(c -> "Zirconia".equals(((JSONObject) c).getString("material"))));
        assertTrue(get("/cam/getSysEmbryopieces").getJSONArray("data").stream().anyMatch(e -> "D98mm-H14mm".equals(((JSONObject) e).getString("specification"))));
        // /cadcam/getcolor nests its colours one level down, in the first group's sysColorRes
        // array, and those entries use colorName instead of name.
        JSONArray colours = get("/cadcam/getcolor").getJSONArray("data").getJSONObject(0).getJSONArray("sysColorRes");
        assertTrue(colours.stream().anyMatch(c -> "A1".equals(((JSONObject) c).getString("colorName"))));
        JSONArray equipment = get("/cadcam/searchCamEquipment?groupId=1").getJSONArray("data");
        assertFalse(equipment.isEmpty());
        // Only the first machine of group 1 is checked, so this depends on the order in which the
        // machines are listed.
        assertEquals("C420", equipment.getJSONObject(0).getString("equipmentModel"));
    }

    @Test
    void eachSpecificationOnTheMaterialPageNamesItsMaterial() throws Exception {
        JSONObject page = new JSONObject();
        page.put("current", 1);
        page.put("size", 50);
        page.put("filter", new JSONObject());
        JSONArray materials = anonymous.post("/cloudServer/cloud/cam/userMaterialPage", page).getJSONArray("data");
        // Counts specifications across all materials, so the test fails if the page holds none at
        // all instead of passing on an empty list.
        int specs = 0;
        for (Object o : materials) {
            JSONObject m = (JSONObject) o;
            for (Object s : m.getJSONArray("specificationList")) {
                // Each specification must carry the id of the material it is listed under.
                assertEquals(m.getInteger("id"), ((JSONObject) s).getInteger("userMaterialId"));
                specs++;
            }
        }
        assertTrue(specs > 0);
    }

    @Test
    void theCadProgramReadsFinishMaterialsWithTheirBlockSizes() throws Exception {
        JSONArray finish = get("/cadcam/getFinishMaterial").getJSONArray("data");
        assertTrue(finish.stream().map(f -> ((JSONObject) f).getString("materialName")).toList().containsAll(List.of("Glass", "CompositedPMMA")));
        JSONObject counts = get("/cadcam/getSpecificationCountByGroupId?groupId=1").getJSONObject("data");
        // The counts reply must hold one producats entry for each finish material, so the two
        // sizes must match.
        assertEquals(finish.size(), counts.getJSONArray("producats").size());
        // Picks the block with length 18 and height 12. orElseThrow fails the test if there is
        // none, and the block's width and hardness are checked next.
        JSONObject glass = counts.getJSONArray("specifications").stream().map(s -> (JSONObject) s)
                .filter(s -> s.getIntValue("length") == 18 && s.getIntValue("height") == 12).findFirst().orElseThrow();
        assertEquals(14, glass.getIntValue("width"));
        assertNotNull(glass.getInteger("hardness"));
    }

    @Test
    void aCamJobGetsTheMachinesBlanksAndColoursItCanUse() throws Exception {
        StrategyClient staff = new StrategyClient(mvc, adminToken());
        // The random eight-character suffix keeps the machine name unique across runs. install
        // returns the new machine id, and that machine's first jig is then looked up in the
        // machine list to create the CAM job.
        int machine = staff.install(101, 201, "C420 " + UUID.randomUUID().toString().substring(0, 8));
        int jig = StrategyCatalogueTest.byId(staff.get("/strategy/getStrategyMachineList").getJSONArray("data"), machine)
                .getJSONArray("jigs").getJSONObject(0).getIntValue("id");
        String camId = staff.addCam(machine, jig);
        // Sent with no login and only the camId, so the job alone decides the blanks, colours and
        // machines returned.
        JSONObject res = get("/cam/getEquipmentMaterials?camId=" + camId).getJSONObject("data");
        assertTrue(res.getJSONArray("blankList").stream().anyMatch(e -> "D98mm-H14mm".equals(((JSONObject) e).getString("specification"))));
        assertFalse(res.getJSONArray("colorList").isEmpty());
        assertNotNull(res.getJSONArray("machineList"));
    }
}
