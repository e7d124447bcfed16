/*
 * Tests the model endpoints the CAM program uses. Models are added to a fresh job through
 * StrategyClient and listed through a paged query. They are also grouped by colour, height and
 * material, fetched from the bucket through the returned paths, and updated with style and design
 * data. The checks compare each reply against the stored OrderModel and the bucket bytes.
 */
package com.prinono.dentalstation;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.prinono.dentalstation.entity.entity.mongo.OrderModel;
import com.prinono.dentalstation.service.OrderModelService;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 2: the digital models the CAM program lists, downloads, adds and updates. */
class CamCloudModelTest extends StationTest {

    @Autowired
    OrderModelService models;

    StrategyClient client;

    @BeforeEach
    void login() throws Exception {
        client = new StrategyClient(mvc, adminToken());
    }

    /**
     * Asks for page 1 of up to 500 rows with the given filter; the large size keeps models added
     * by other tests from pushing this test's models off the page.
     */
    JSONObject modelPage(Map<String, Object> filter) throws Exception {
        JSONObject page = new JSONObject();
        page.put("current", 1);
        page.put("size", 500);
        page.put("filter", filter);
        return client.post("/cloudServer/cloud/cam/toCamModelPage", page);
    }

    @Test
    void modelsTheCamProgramAddsAreListedAndHandedBackFromTheBucket() throws Exception {
        String camId = client.newCam();
        JSONArray added = client.addModels(camId, new BigDecimal("10.5"));
        int id = added.getJSONObject(0).getIntValue("modelId");
        String key = added.getJSONObject(0).getString("path");

        // The STS reply points at the local S3 port and the dental-station bucket, and the
        // download entries below must give the same endpoint.
        JSONObject sts = client.get("/cloudServer/cloud/cam/getCamMinioStsDto").getJSONObject("data");
        assertEquals("http://127.0.0.1:" + S3_PORT, sts.getString("endpoint"));
        assertEquals("dental-station", sts.getString("bucket"));

        JSONObject listed = modelPage(Map.of()).getJSONArray("data").stream().map(o -> (JSONObject) o)
                .filter(o -> o.getIntValue("id") == id).findFirst().orElseThrow();
        // The listed path must serve the same bytes as the object stored under the added key; the
        // expected height is 10.5 × 1.25 = 13.125, shown rounded to 13.13.
        assertArrayEquals(StrategyClient.s3Get(key), StrategyClient.fetch(listed.getString("path")));
        // The job's blank scales by 1.25: the height the blank must have.
        assertEquals(0, new BigDecimal("13.13").compareTo(listed.getBigDecimal("recommendHeight")));

        // The unknown id 987654321 is skipped, so one entry comes back for the real model.
        JSONArray download = client.post("/cloudServer/cloud/cam/cadModelDownload", List.of(String.valueOf(id), "987654321")).getJSONArray("data");
        assertEquals(1, download.size());
        assertEquals(key, download.getJSONObject(0).getString("ossPath"));
        assertEquals(sts.getString("endpoint"), download.getJSONObject(0).getString("endpoint"));
        // A model not yet placed on any job order reports camStatus 0.
        assertEquals(0, client.get("/cloudServer/cloud/cam/getModelCamStatus?modelId=" + id).getIntValue("data"));
    }

    @Test
    void modelsAreGroupedByColourHeightAndMaterial() throws Exception {
        String camId = client.newCam();
        client.addModels(camId, new BigDecimal("10"), new BigDecimal("30"));
        // The third model's material id scopes every query below to that material; earlier tests
        // may have added more models of it, hence at least three.
        String material = models.getById(client.addModels(camId, new BigDecimal("10")).getJSONObject(0).getString("modelId")).getUserMaterialId();
        Map<String, Object> filter = Map.of("userMaterialIds", List.of(material));
        int all = (int) modelPage(filter).getJSONArray("data").size();
        assertTrue(all >= 3);

        JSONArray colours = client.post("/cloudServer/cloud/cam/getModelColorGroupCondition", filter).getJSONArray("data");
        // Every model falls in exactly one colour group and one height group, so each group total
        // equals the page count.
        assertEquals(all, colours.stream().mapToInt(c -> ((JSONObject) c).getIntValue("count")).sum());
        JSONArray heights = client.post("/cloudServer/cloud/cam/getModelHeightGroupCondition", filter).getJSONArray("data");
        assertEquals(all, heights.stream().mapToInt(c -> ((JSONObject) c).getIntValue("count")).sum());
        JSONArray materials = client.post("/cloudServer/cloud/cam/getModelMaterialGroupCondition", filter).getJSONArray("data");
        assertEquals(1, materials.size());
        assertEquals("Zirconia", materials.getJSONObject(0).getString("materialName"));
        assertEquals(all, materials.getJSONObject(0).getJSONArray("userMaterialCounts").getJSONObject(0).getIntValue("count"));

        JSONObject tall = new JSONObject(new java.util.HashMap<>(filter));
        // Only the height-30 model falls in the 30-40 range.
        tall.put("cadModelHeights", List.of("30-40"));
        assertEquals(1, modelPage(tall).getJSONArray("data").size());
    }

    @Test
    void theCamProgramUpdatesModelsItAddedAndChecksThemByMd5() throws Exception {
        String camId = client.newCam();
        JSONObject model = client.addModels(camId, new BigDecimal("10")).getJSONObject(0);
        String id = model.getString("modelId");
        String md5 = model.getString("md5");
        // Both md5 checks are false while the model is not on the job's order.
        assertFalse(client.get("/cloudServer/cloud/cam/judgeCadModelByMd5?md5=" + md5).getBoolean("data"));
        assertFalse(client.get("/cloudServer/cloud/cam/judgeCadModelByMd5AndCamId?md5=" + md5 + "&camId=" + camId).getBoolean("data"));

        JSONObject style = new JSONObject();
        style.put("modelId", id);
        style.put("camStyleType", "Crown");
        assertEquals(200, client.post("/cloudServer/cloud/cam/updateCamStyleType", List.of(style)).getIntValue("code"));
        JSONObject update = new JSONObject();
        update.put("cacheUuid", model.getString("cacheUuid"));
        update.put("cadModelHeight", 8);
        update.put("originalArea", 100);
        update.put("originalPerimeter", 40);
        JSONObject unknown = new JSONObject();
        unknown.put("cacheUuid", "no such model");
        // The unknown cacheUuid is passed over without failing the call, and the known one updates
        // its model.
        assertEquals(200, client.post("/cloudServer/cloud/cam/updateDesignModel", List.of(unknown, update)).getIntValue("code"));
        OrderModel stored = models.getById(id);
        assertEquals("Crown", stored.getCamStyleType());
        // recommendHeight stays at the 10 set when the model was added rather than taking the
        // cadModelHeight of 8, and camArea is filled in.
        assertEquals(0, new BigDecimal("10").compareTo(stored.getRecommendHeight()));
        assertNotNull(stored.getCamArea());

        JSONObject add = new JSONObject();
        add.put("camOrderId", Long.valueOf(camId));
        add.put("type", 1);
        add.put("fileModelIds", List.of(Long.valueOf(id)));
        assertEquals(200, client.post("/cloudServer/cloud/cam/updateCamOrder", add).getIntValue("code"));
        // After type 1 adds the model to the order, both md5 checks turn true.
        assertTrue(client.get("/cloudServer/cloud/cam/judgeCadModelByMd5?md5=" + md5).getBoolean("data"));
        assertTrue(client.get("/cloudServer/cloud/cam/judgeCadModelByMd5AndCamId?md5=" + md5 + "&camId=" + camId).getBoolean("data"));
    }
}
