/*
 * Covers order export and import through the export routes, using orders seeded straight into
 * storage. The local round trip exports an order, asks localImportUpload for object keys, writes
 * the file bytes to those keys, points the exported model at the new key and posts the whole
 * export back to localImport, which must create a separate order. The other tests check the exo
 * export's choice of scan model, margin line and design info, and the refusals for a missing order
 * and an unfinished scan.
 */
package com.prinono.dentalstation;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.prinono.dentalstation.entity.entity.mongo.Order;
import com.prinono.dentalstation.entity.entity.mongo.OrderModel;
import com.prinono.dentalstation.entity.entity.mongo.OrderScanner;
import com.prinono.dentalstation.service.OrderScannerService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 11: an order exported to a local package and imported from it, and the exocad export. */
class LocalOrderExportTest extends StoredDataTest {

    @Autowired
    OrderScannerService orderScannerService;

    @Test
    void exportedPackageImportsAsANewOrder() throws Exception {
        String token = adminToken();
        Order order = seedOrder("LOC" + System.nanoTime());
        // The seeded order exports with one user material and a CAD model, whose first entry is
        // reused as the crown for the import.
        JSONObject detail = data(token, getAs(token, "/export/localExport/{id}", order.getId())).getJSONObject("data");
        assertEquals(order.getOrderNum(), detail.getJSONObject("order").getString("orderNum"));
        assertEquals(1, detail.getJSONArray("userMaterialList").size());
        JSONObject crown = detail.getJSONArray("orderModelList").getJSONObject(0);

        // the client packs the files, and on import uploads them to the keys the station hands out
        JSONArray tasks = data(token, postAs(token, "/export/localImportUpload", "[{\"filename\":\"crown11.stl\",\"localPath\":\"/pkg/crown11.stl\"}]"))
                .getJSONArray("data");
        JSONObject task = tasks.getJSONObject(0);
        assertEquals("upload", task.getString("transType"));
        assertEquals(33, task.getIntValue("taskType"));
        assertEquals("/pkg/crown11.stl", task.getString("localPath"));
        // Keys take the form localImport/, a run of word characters, then /crown11.stl, and the
        // task keeps the client's local path.
        assertTrue(task.getString("ossPath").matches("localImport/\\w+/crown11\\.stl"));
        put(task.getString("ossPath"), "crown bytes");
        // Rewriting the exported path makes the import read the bytes just uploaded.
        crown.put("path", task.getString("ossPath"));

        String newId = data(token, postAs(token, "/export/localImport", detail.toJSONString())).getString("data");
        // Import gives a new id but keeps orderNum and marks the order sync complete.
        assertNotEquals(order.getId(), newId);
        Order imported = orderService.getOrderById(newId);
        assertEquals(order.getOrderNum(), imported.getOrderNum());
        assertTrue(imported.getIsSyncComplete());
        OrderModel model = orderModelService.getCadModel(newId).getFirst();
        assertEquals("crown bytes", read(model.getPath()));
        // The user material survives the round trip on both the style unit and the imported CAD
        // model.
        String materialId = styleUnitService.getStyleUnitByOrderId(order.getId()).getFirst().getUserMaterialId();
        assertEquals(materialId, styleUnitService.getStyleUnitByOrderId(newId).getFirst().getUserMaterialId());
        assertEquals(materialId, model.getUserMaterialId());
        assertEquals(1, orderFileService.getOrderFile(newId).size());
    }

    @Test
    void exoExportHandsOverDesignInfoScanAndMarginLine() throws Exception {
        String token = adminToken();
        Order order = seedOrder("EXO" + System.nanoTime());
        // Type 1 is the model handed out as scanModels and type 13 the margin line file.
        OrderModel scan = model(order, 1, "scan.stl");
        model(order, 13, "margin.json");
        JSONObject exo = data(token, getAs(token, "/export/exoExport/{id}", order.getId())).getJSONObject("data");
        assertEquals(scan.getId(), exo.getJSONArray("scanModels").getJSONObject(0).getString("id"));
        assertEquals("margin.json", exo.getJSONObject("marginLine").getString("name"));
        assertEquals(order.getLabOrderNum(), exo.getJSONObject("designInfo").getString("name"));
    }

    @Test
    void missingOrderAndUnfinishedScanAreRefused() throws Exception {
        String token = adminToken();
        // An id with no order gives 1004.
        assertEquals(1004, data(token, getAs(token, "/export/localExport/{id}", "987654321")).getIntValue("code"));
        Order order = seedOrder("SCN" + System.nanoTime());
        OrderScanner scanner = new OrderScanner();
        scanner.setOrderId(order.getId());
        // A scanner record with uploadStatus 3 makes the export fail with 500 and null data.
        scanner.setUploadStatus(3);
        orderScannerService.save(scanner);
        JSONObject refused = data(token, getAs(token, "/export/localExport/{id}", order.getId()));
        assertEquals(500, refused.getIntValue("code"));
        assertNull(refused.get("data"));
    }

    private OrderModel model(Order order, int type, String name) {
        OrderModel m = new OrderModel();
        m.setOrderId(order.getId());
        m.setType(type);
        m.setName(name);
        // nanoTime keeps each path distinct, and gmtCreate is copied from the order.
        m.setPath(order.getId() + "/scan/" + System.nanoTime() + "/" + name);
        m.setGmtCreate(order.getGmtCreate());
        orderModelService.save(m);
        return m;
    }
}
