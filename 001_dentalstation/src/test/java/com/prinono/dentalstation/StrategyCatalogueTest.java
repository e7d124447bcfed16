/*
 * Tests how the station's strategy catalogue is browsed. Each test installs machines through
 * StrategyClient under random names and then queries the catalogue endpoints. byId picks the new
 * machine out of lists that also hold machines from other tests, and names gives a list's field
 * values in order. Assertions compare these ordered names, or use null and non-null lookups to
 * show that a machine is included or left out.
 */
package com.prinono.dentalstation;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.prinono.dentalstation.repository.StrategyJigRepository;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 6: browsing the station's own strategy catalogue. */
class StrategyCatalogueTest extends StationTest {

    @Autowired
    StrategyJigRepository jigs;

    StrategyClient client;

    @BeforeEach
    void login() throws Exception {
        client = new StrategyClient(mvc, adminToken());
    }

    static JSONObject byId(JSONArray list, int id) {
        // Returns null when the id is missing, which lets assertNull show that a filter left the
        // machine out.
        return list.stream().map(o -> (JSONObject) o).filter(o -> o.getIntValue("id") == id).findFirst().orElse(null);
    }

    static List<String> names(JSONArray list, String field) {
        // Keeps the list's order, so the equality assertions also check the order of the jigs.
        return list.stream().map(o -> ((JSONObject) o).getString(field)).toList();
    }

    @Test
    void anInstalledMachineIsShownWithItsJigsPicturesAndStrategy() throws Exception {
        String name = "C420 " + UUID.randomUUID().toString().substring(0, 8);
        int id = client.install(101, 201, name);
        JSONObject detail = client.get("/strategy/detailByMachineId?machineId=" + id).getJSONObject("data");
        assertEquals(name, detail.getString("name"));
        assertEquals("C420 zirconia and PMMA", detail.getJSONObject("strategyConfig").getString("name"));
        assertEquals(List.of("C420-G", "C420-P-GE"), names(detail.getJSONArray("jigs"), "jigName"));
        for (Object jig : detail.getJSONArray("jigs")) {
            // Every jig picture must be downloadable, not only named.
            assertNotNull(StrategyClient.s3Get(((JSONObject) jig).getString("jigPic")));
        }
        JSONObject listed = byId(client.get("/strategy/getStrategyMachineList").getJSONArray("data"), id);
        assertNotNull(StrategyClient.s3Get(listed.getString("img")));
        assertEquals(List.of("C420-G", "C420-P-GE"), names(listed.getJSONArray("jigs"), "name"));
        assertNotNull(byId(client.get("/strategy/getListByType?type=C420").getJSONArray("data"), id));
        // Both sub-model queries, including NONE-1, must return the machine.
        assertNotNull(byId(client.get("/strategy/getListByTypeAndSubModel?type=C420&subModel=C420-STD-7").getJSONArray("data"), id));
        assertNotNull(byId(client.get("/strategy/getListByTypeAndSubModel?type=C420&subModel=NONE-1").getJSONArray("data"), id));
        // containsAll allows other materials or repairs to be listed alongside these.
        assertTrue(client.get("/strategy/getAllMaterials").getJSONArray("data").containsAll(List.of("Zirconia", "PMMA", "Titanium")));
        assertTrue(client.get("/strategy/getAllRepairs").getJSONArray("data").containsAll(List.of("Crown", "Coping", "Abutment")));
        // Only the reply code is checked for these two endpoints.
        assertEquals(200, client.get("/strategy/getStrategyMachineMws").getIntValue("code"));
        assertEquals(200, client.get("/strategy/judgeIsUpdateStrategyConfig").getIntValue("code"));
    }

    @Test
    void jigsAreFilteredByBlankShapeAndMaterial() throws Exception {
        int id = client.install(101, 201, "C420 " + UUID.randomUUID().toString().substring(0, 8));
        // The query uses lower-case "zirconia", yet the jig reported with the material "Zirconia"
        // is returned.
        JSONObject disc = byId(client.get("/strategy/getListByShapeAndMaterial?embTypeCode=1&materialName=zirconia").getJSONArray("data"), id);
        assertEquals(List.of("C420-G"), names(disc.getJSONArray("jigs"), "name"));
        JSONObject jig = disc.getJSONArray("jigs").getJSONObject(0);
        assertEquals(List.of("Zirconia", "PMMA"), names(jig.getJSONArray("materialAnRepairs"), "materialType"));
        assertTrue(jig.getJSONArray("materialAnRepairs").getJSONObject(0).getString("icon").endsWith("/img/material/Zirconia-1.svg"));
        assertEquals(List.of("C420-P-GE"), names(byId(client.get("/strategy/getListByShapeAndMaterial?embTypeCode=2&materialName=Titanium")
                .getJSONArray("data"), id).getJSONArray("jigs"), "name"));
        // With no matching jig the whole machine is missing from the list, not returned with an
        // empty jig list.
        assertNull(byId(client.get("/strategy/getListByShapeAndMaterial?embTypeCode=2&materialName=Zirconia").getJSONArray("data"), id));
        assertEquals(List.of("C420-G", "C420-P-GE"), names(byId(client.get("/strategy/getListForNewCam").getJSONArray("data"), id)
                .getJSONArray("jigs"), "name"));
        assertEquals(List.of("C420-G", "C420-P-GE"), names(byId(client.get("/cloudServer/cloud/cam/getStrategyMachineList").getJSONArray("data"), id)
                .getJSONArray("jigs"), "name"));
    }

    @Test
    void jigsAndMachinesAreFoundByName() throws Exception {
        int first = client.install(102, 203, "P53 " + UUID.randomUUID().toString().substring(0, 8));
        // Installing the same package twice gives two machines whose jigs have the same names.
        int second = client.install(102, 203, "P53 " + UUID.randomUUID().toString().substring(0, 8));
        int a = jigs.getByJigNameAndMachineId("P53-C-X", first).getId();
        int b = jigs.getByJigNameAndMachineId("P53-C-X", second).getId();
        // The ids of all jigs with that name must include the jigs of both machines, and every one
        // of them must carry the name.
        List<Integer> same = client.get("/strategy/getSameJigIds?jigId=" + a).getJSONArray("data").toJavaList(Integer.class);
        assertTrue(same.containsAll(List.of(a, b)));
        assertTrue(same.stream().allMatch(j -> "P53-C-X".equals(jigs.getById(j).getName())));

        JSONObject req = new JSONObject();
        req.put("machineModel", "P53");
        req.put("jigName", "P53-Multi-X");
        JSONObject info = client.post("/strategy/getMachineInfo", req).getJSONObject("data");
        assertEquals("P53-Multi-X", jigs.getById(info.getInteger("jigId")).getName());
        // The machine id in the reply must be the one that owns the returned jig.
        assertEquals(info.getInteger("strategyMachineId"), jigs.getById(info.getInteger("jigId")).getMachineConfigId());
        // The same request object is reused, with one field changed at a time.
        req.put("jigName", "no such jig");
        assertNull(client.post("/strategy/getMachineInfo", req).get("data"));
        req.put("machineModel", "X9");
        assertNull(client.post("/strategy/getMachineInfo", req).get("data"));
    }
}
