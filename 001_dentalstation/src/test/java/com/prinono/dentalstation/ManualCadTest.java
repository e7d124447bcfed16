/*
 * Drives a manual CAD session end to end over the REST API. An order is scanned, then the CAD
 * program is started; the response gives the files to write and the callback paths the program
 * will fill. Upload tasks are then handed out through cadUpload and fileTask, and each upload
 * completes one task. After each step the order's tech stage and cadStatus are read back, to check
 * that only model uploads close the batch. Further tests cover the chairside CAD/CAM start, the
 * scan-source requirement and the change flags, the single temp file kept per order until a reset,
 * and denture CAD saves that move an order on to CAM or to finish.
 */
package com.prinono.dentalstation;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.prinono.dentalstation.entity.entity.mongo.OrderCam;
import com.prinono.dentalstation.service.OrderCamService;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 8: a manual CAD session, its upload tasks and callbacks, and the denture CAD save. */
class ManualCadTest extends DesignTestSupport {

    /**
     * Used only to find the CAM job that a denture save creates, looked up by its blank
     * specification.
     */
    @Autowired
    private OrderCamService orderCamService;

    /**
     * Starts with the default scan folder. The two-argument form lets a test pass an empty scan
     * source.
     */
    private String startCad(String orderId) throws Exception {
        return startCad(orderId, "C:/ws/scan/");
    }

    /**
     * Returns the raw response text rather than its data part, so a caller can read the error code
     * as well as parse the success body.
     */
    private String startCad(String orderId, String scanSourcePath) throws Exception {
        return post("/cad/startCad", "{\"orderId\":\"" + orderId + "\",\"cadType\":1,\"scanSourcePath\":\"" + scanSourcePath
                + "\",\"workspace\":\"C:/ws/\",\"startVersion\":\"3.0\"," + REGISTRY + "}").toJSONString();
    }

    @Test
    void twoTeethGoThroughScanAndCadUploadOnToCam() throws Exception {
        String orderId = newOrder("scan", "11", "21");
        scanned(orderId);
        // Once scanned, the two-tooth order reports tech "design" before any CAD start.
        assertEquals("design", detail(orderId).getString("tech"));

        JSONObject start = JSONObject.parseObject(startCad(orderId)).getJSONObject("data");
        JSONObject exe = start.getJSONObject("exeStart");
        // The launch names Soft.exe and passes the order id as an ordersId= parameter.
        assertEquals("Soft.exe", exe.getString("name"));
        assertTrue(exe.getJSONArray("extraParamList").contains("ordersId=" + orderId));
        // The CAD program writes its callback into the output folder that PathLocator.json names.
        String output = start.getJSONArray("writeFileList").toJavaList(JSONObject.class).stream()
                .filter(f -> f.getString("filePath").endsWith("PathLocator.json")).findFirst().orElseThrow()
                .getJSONObject("data").getString("outputPath");
        // The first callback path lies under that output folder.
        assertTrue(start.getJSONArray("callBackJsonAbsolutePath").getString(0).startsWith(output));
        // The last start's detail keeps the cadType 1 that startCad sent.
        assertEquals(1, ((JSONObject) ok(get("/cad/lastStartCadDetail/{id}", orderId))).getIntValue("cadType"));
        // The scan the CAD program opens is handed out for download.
        JSONArray downloads = ok(post("/cad/modelDownload", "{\"orderId\":\"" + orderId + "\",\"workspace\":\"C:/ws/\",\"cadType\":1}"));
        // The first download entry points at the order's scan model (model type 1).
        assertEquals(models(orderId, 1).get(0).getString("path"), downloads.getJSONObject(0).getString("ossPath"));

        List<JSONObject> files = cadUpload(orderId, "cadUpload", start);
        // There are four tasks for two teeth. By the checks below, indices 0 and 2 are models and
        // indices 1 and 3 are pictures.
        assertEquals(4, files.size());
        JSONObject order = detail(orderId);
        // Handing out the upload tasks already moves the order to processing, while cadStatus
        // stays 0.
        assertEquals("processing", order.getString("tech"));
        assertEquals(0, order.getIntValue("cadStatus"));

        // Model, picture, picture: only the model uploads count towards the batch.
        upload(files.get(0), new byte[]{1, 2, 3});
        upload(files.get(1), new byte[]{4});
        upload(files.get(3), new byte[]{5});
        // After one model and both pictures the batch is still open.
        assertEquals(0, detail(orderId).getIntValue("cadStatus"));
        upload(files.get(2), new byte[]{6, 7});
        // The second model closes the batch and cadStatus becomes 1.
        assertEquals(1, detail(orderId).getIntValue("cadStatus"));

        List<JSONObject> cad = models(orderId, 3);
        // Each uploaded model becomes one CAD model record of type 3, two in all.
        assertEquals(2, cad.size());
        JSONObject first = cad.stream().filter(m -> files.get(0).getString("ossPath").equals(m.getString("path"))).findFirst().orElseThrow();
        // Its size is the byte count uploaded, three here. Its screenshot is the ossPath of the
        // picture task at index 1, and its tooth is the first one ordered, 11.
        assertEquals(3, first.getIntValue("size"));
        assertEquals(files.get(1).getString("ossPath"), first.getString("cadModelScreenshots"));
        assertEquals("11", first.getString("tooth"));

        // A callback for a task already done changes nothing; one for an unknown task is passed over.
        ok(post("/task/callBack", "{\"callbackId\":\"" + files.get(0).getString("callbackData") + "\",\"fileSize\":\"99\"}"));
        ok(post("/task/callBack", "{\"callbackId\":\"no-such-task\",\"fileSize\":\"1\"}"));
        // The first model's size is still 3, not the 99 sent in the repeated callback.
        assertEquals(3, models(orderId, 3).stream().filter(m -> m.getString("path").equals(first.getString("path"))).findFirst()
                .orElseThrow().getIntValue("size"));
    }

    @Test
    void chairsideCadCamSessionUploadsDesignAndTempFile() throws Exception {
        String orderId = newOrder("scan", "26");
        scanned(orderId);
        JSONObject start = ok(post("/cad/startCadCam", "{\"orderId\":\"" + orderId + "\",\"workspace\":\"C:/ws/\","
                + "\"scanSourcePath\":\"C:/ws/scan/\",\"startVersion\":\"2\",\"processFile\":0," + REGISTRY + "}"));
        List<String> callbacks = start.getJSONArray("callBackJsonAbsolutePath").toJavaList(String.class);
        // A chairside start gives three callback paths. The first two sit in the chairCad and
        // chairCam folders and carry the start version 2 in their file names.
        assertEquals(3, callbacks.size());
        assertTrue(callbacks.get(0).endsWith("chairCad/callBack_2.json") && callbacks.get(1).endsWith("chairCam/callBack_2.json"));
        // The chairside session is recorded with cadType 4.
        assertEquals(4, ((JSONObject) ok(get("/cad/cadDetail/{id}", orderId))).getIntValue("cadType"));
        // With the lab's own order folder too, UPLink sends the program to the folder of its PathLocator.
        JSONObject custom = ok(post("/cad/startCadCam", "{\"orderId\":\"" + orderId + "\",\"workspace\":\"C:/ws/\",\"scanSourcePath\":\"C:/ws/scan/\","
                + "\"startVersion\":\"2\",\"processFile\":0,\"list\":[{\"isJewelry\":false,\"isUpdate\":true,\"orderWorkspace\":\"E:/lab\","
                + "\"fields\":[\"labOrderNum\"]}]," + REGISTRY + "}"));
        List<JSONObject> written = custom.getJSONArray("writeFileList").toJavaList(JSONObject.class);
        String locator = written.stream().map(f -> f.getString("filePath")).filter(p -> p.endsWith("PathLocator.json")).findFirst().orElseThrow();
        JSONObject upLink = written.stream().filter(f -> f.getString("filePath").endsWith("UPLink.json")).findFirst().orElseThrow();
        // UPLink's designPath plus the locator's file name equals the path the locator is written
        // to, so both refer to the same folder.
        assertEquals(locator, upLink.getJSONObject("data").getString("designPath") + "PathLocator.json");

        upload(fileTask("{\"taskType\":\"chairCadTemp\",\"orderId\":\"" + orderId + "\",\"outputPath\":\"C:/ws/cadcam\","
                + "\"uploadFiles\":[{\"folder\":{\"folderName\":\"temp\",\"cacheUuid\":\"c\"},\"files\":[]}]}").get(0), new byte[]{1});
        JSONArray downloads = ok(post("/cad/modelDownload", "{\"orderId\":\"" + orderId + "\",\"workspace\":\"C:/ws/\",\"cadType\":0}"));
        // The uploaded chairCadTemp file now appears among the order's downloads, recognised by
        // the /chairCadTemp/ segment of its key.
        assertTrue(downloads.toJavaList(JSONObject.class).stream().anyMatch(f -> f.getString("ossPath").contains("/chairCadTemp/")));

        List<JSONObject> files = cadUpload(orderId, "chairCadUpload", start);
        // The chairside program leaves the picture inside the design folder.
        assertTrue(files.get(1).getString("localPath").endsWith("_26_2_Zirconia\\" + "pic_0.png"));
        assertEquals("processing", detail(orderId).getString("tech"));
        upload(files.get(0), new byte[]{1, 2});
        // With a single tooth, one model upload finishes the batch.
        assertEquals(1, detail(orderId).getIntValue("cadStatus"));
    }

    @Test
    void cadStartNeedsScanSourceAndClearsChangeFlags() throws Exception {
        String orderId = newOrder("scan", "11", "21");
        scanned(orderId);
        // An empty scanSourcePath is refused with code 1009 and leaves no CAD detail behind.
        assertEquals(1009, JSONObject.parseObject(startCad(orderId, "")).getIntValue("code"));
        assertNull(ok(get("/cad/cadDetail/{id}", orderId)));

        ok(JSONObject.parseObject(startCad(orderId)));
        // The teeth change, then a new scan comes in: the CAD session in progress is told about both.
        JSONObject edit = detail(orderId);
        // Dropping the second tooth and saving the order sets orderInfoChange, and the following
        // scan sets scanSourceChange.
        edit.getJSONArray("styleUnitList").remove(1);
        ok(post("/order/updateOrder", edit.toJSONString()));
        scanned(orderId);
        JSONObject flags = ok(get("/cad/getCadFlagStatus/{id}", orderId));
        assertTrue(flags.getBooleanValue("orderInfoChange"));
        assertTrue(flags.getBooleanValue("scanSourceChange"));

        // Starting CAD again clears both flags.
        ok(JSONObject.parseObject(startCad(orderId)));
        flags = ok(get("/cad/getCadFlagStatus/{id}", orderId));
        assertFalse(flags.getBooleanValue("orderInfoChange"));
        assertFalse(flags.getBooleanValue("scanSourceChange"));
    }

    @Test
    void cadTempUploadKeepsOneTempFileUntilReset() throws Exception {
        String orderId = newOrder("scan", "36");
        scanned(orderId);
        ok(JSONObject.parseObject(startCad(orderId)));
        String task = "{\"taskType\":\"cadTempUpload\",\"orderId\":\"" + orderId + "\",\"outputPath\":\"C:/ws/cad/cad_temp/\","
                + "\"uploadFiles\":[{\"folder\":{\"folderName\":\"temp\",\"cacheUuid\":\"c1\"},\"files\":[]}]}";
        // The identical cadTempUpload request is sent twice, and each time it gets its own
        // ossPath.
        JSONObject first = fileTask(task).get(0);
        upload(first, new byte[]{1});
        JSONObject second = fileTask(task).get(0);
        upload(second, new byte[]{2});

        String download = "{\"orderId\":\"" + orderId + "\",\"workspace\":\"C:/ws/\",\"cadType\":1}";
        JSONArray files = ok(post("/cad/modelDownload", download));
        // Only the second temp file is offered for download. The first is removed from the bucket
        // later, so the test polls with eventually.
        assertEquals(List.of(second.getString("ossPath")), files.toJavaList(JSONObject.class).stream()
                .map(f -> f.getString("ossPath")).filter(p -> p.contains("/cadTempUpload/")).toList());
        eventually(() -> s3Missing(first.getString("ossPath")));

        // After the reset the download list has a single entry left, and the second temp file is
        // also removed from storage.
        ok(get("/cad/updateOrderCadResetStatus?orderId={id}", orderId));
        files = ok(post("/cad/modelDownload", download));
        assertEquals(1, files.size());
        eventually(() -> s3Missing(second.getString("ossPath")));
    }

    /**
     * Reports whether the key has no object in the bucket. Checked exceptions are wrapped so the
     * method can serve as an eventually condition.
     */
    private static boolean s3Missing(String key) {
        try {
            return s3Get(BUCKET, key) == null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void dentureCadSaveMovesOrderOnToCamOrFinish() throws Exception {
        // A full-mouth denture order with an empty tooth list is saved directly rather than
        // through newOrder. The nanoTime suffix keeps its lab order number distinct between runs.
        String orderId = ok(post("/order/saveOrder", "{\"labOrderNum\":\"D-" + System.nanoTime() + "\",\"customerName\":\"Smile Clinic\","
                + "\"patientName\":\"Li Wei\",\"orderType\":1,\"createTech\":\"design\",\"styleUnitList\":[],\"fullMouthOrder\":"
                + "{\"orthoItem\":1,\"occlusalMode\":1,\"productionProcess\":1,\"processingMethod\":1,\"designMethod\":1,\"processType\":0,\"cuttingProcessType\":0}}"));
        JSONObject start = ok(post("/cad/startDentureCad", "{\"orderId\":\"" + orderId + "\",\"cadType\":3,\"workspace\":\"C:/ws/\","
                + "\"scanSourcePath\":\"C:/ws/scan/\",\"startVersion\":\"1\"," + REGISTRY + "}"));
        assertTrue(start.getJSONObject("exeStart").getJSONArray("extraParamList").contains("orderId=" + orderId));

        // Upload paths: the extension file (type 10) rides with each model; a finished tooth (11) goes up as it is.
        JSONArray paths = ok(post("/cad/getDentureCadModelUploadPath", "{\"orderId\":\"" + orderId + "\",\"workspace\":\"C:/ws/\","
                + "\"uploadFiles\":[{\"files\":[{\"fileName\":\"ext.json\",\"fileType\":10,\"filePath\":\"C:/dc/ext.json\"},"
                + "{\"fileName\":\"upper.stl\",\"fileType\":1,\"seg\":1,\"filePath\":\"C:/dc/upper.stl\",\"picName\":\"C:/dc/upper.png\"},"
                + "{\"fileName\":\"t11.stl\",\"fileType\":11,\"filePath\":\"C:/dc/t11.stl\"}]}]}"));
        // Three files give two upload paths. The type 10 extension file travels with the model as
        // its extensionFile instead of getting a path of its own, and the type 11 tooth carries
        // none.
        assertEquals(2, paths.size());
        assertEquals("C:/dc/ext.json", paths.getJSONObject(0).getString("extensionFile"));
        assertNull(paths.getJSONObject(1).getString("extensionFile"));

        String base = paths.getJSONObject(0).getString("ossPath");
        ok(post("/cad/saveDentureCadModel", "{\"orderId\":\"" + orderId + "\",\"millMethod\":\"2\",\"models\":[{\"name\":\"upper.stl\","
                + "\"path\":\"" + base + "\",\"height\":12.5,\"area\":100,\"perimeter\":40,\"dentureCadModelType\":1}]}"));
        // With millMethod 2, saving the model sends the order to processing and yields one
        // integrated model.
        assertEquals("processing", detail(orderId).getString("tech"));
        JSONArray integrated = ok(get("/cad/getDentureCadIntegratedModel?orderId={id}", orderId));
        assertEquals(1, integrated.size());

        // Saved again with a finished tooth and milled by the lab itself: the order is done.
        ok(post("/cad/saveDentureCadModel", "{\"orderId\":\"" + orderId + "\",\"millMethod\":\"1\",\"models\":[{\"name\":\"upper.stl\","
                + "\"path\":\"" + base + "\",\"height\":12.5,\"area\":100,\"perimeter\":40,\"dentureCadModelType\":1},"
                + "{\"name\":\"t11.stl\",\"path\":\"" + paths.getJSONObject(1).getString("ossPath") + "\",\"dentureCadModelType\":11}]}"));
        JSONObject order = detail(orderId);
        // With millMethod 1 plus a finished tooth, the order ends: tech becomes finish and
        // cadStatus 1.
        assertEquals("finish", order.getString("tech"));
        assertEquals(1, order.getIntValue("cadStatus"));
        // The second save keeps one type 3 model rather than adding a duplicate, and the tooth
        // shows up as one model of type 17.
        assertEquals(1, models(orderId, 3).size());
        assertEquals(1, models(orderId, 17).size());

        // Saved again as an NC file alone: that is a CAM job of its own, on no blank, and its detail opens.
        ok(post("/cad/saveDentureCadModel", "{\"orderId\":\"" + orderId + "\",\"millMethod\":\"1\",\"models\":[{\"name\":\"upper.nc\","
                + "\"path\":\"" + base + "\",\"dentureCadModelType\":0,\"blankHeight\":21}]}"));
        // The job is found by its specification, whose height part matches the blankHeight 21 sent
        // in the save.
        OrderCam cam = orderCamService.lambdaQuery().eq(OrderCam::getSpecification, "D98mm-H21mm").one();
        JSONObject camDetail = ok(get("/cam/getCamDetailById?camId={id}", cam.getId()));
        // The CAM detail lists the saved NC file by name.
        assertEquals("upper.nc", camDetail.getJSONArray("ncFileDtos").getJSONObject(0).getString("name"));
    }
}
