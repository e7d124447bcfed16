/*
 * Drives the scanning workflow through the station's HTTP endpoints and checks the order, model
 * and upload-task state it leaves behind. A scanner start turns the registry entries into a launch
 * command. A getFileTask request then creates an upload task with a storage key, the test puts the
 * zip at that key itself as the client would, and a callback naming the task finishes it and
 * records the model. Pushed events are read through a Staff listener, which has to be open before
 * the request that pushes them. MongoTemplate is used both to read stored task status and to set
 * order or upload fields to chosen states, and the upload watchdog is invoked directly rather than
 * waited for.
 */
package com.prinono.dentalstation;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.prinono.dentalstation.frame.schedule.UploadStatusCheckSchedule;

import io.minio.MinioClient;
import io.minio.PutObjectArgs;
import io.minio.StatObjectArgs;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.test.util.ReflectionTestUtils;

import static org.assertj.core.api.Assertions.assertThat;

/** Job 6: scanning an order with the lab scanner, the scan-upload task and its callback, and the upload watchdog. */
class ScanTest extends OrderTestSupport {

    /**
     * Registry rows as the client reports them. The Path and App values become the launch path and
     * executable name, and the MiniSoft value is what the calibration start picks (asserted as
     * Mini.exe). The constant is spliced into request bodies as raw JSON text.
     */
    static final String REGISTRY = "[{\"key\":\"Path\",\"value\":\"C:/UP3D/Scanner/\"},{\"key\":\"App\",\"value\":\"Scanner.exe\"},"
            + "{\"key\":\"MiniSoft\",\"value\":\"C:/UP3D/Scanner/Mini.exe\"},{\"key\":\"Entry2\",\"value\":\"C:/UP3D/Scanner/Oral.exe\"}]";

    /**
     * Parses REGISTRY anew on each call, so a caller may change the returned array without
     * affecting the constant or any other caller.
     */
    static JSONArray registry() {
        return JSONArray.parseArray(REGISTRY);
    }

    /**
     * Direct access to the collections, used to read an upload task's taskStatus and to set order
     * or scanner fields to states the HTTP calls do not reach.
     */
    @Autowired
    MongoTemplate mongo;

    /**
     * The scheduled upload watchdog bean; tests call its checkModelUploadStatus through reflection
     * so a check runs at once instead of on its schedule.
     */
    @Autowired
    UploadStatusCheckSchedule uploadCheck;

    /** The desktop client's part: the zip it made is put at the key the station handed out. */
    void clientUploads(JSONObject file, byte[] zip) throws Exception {
        // Builds a client from the test container's endpoint and keys, then writes the bytes to
        // the bucket and ossPath taken from the task entry; a part size of -1 lets the client size
        // parts from the known length zip.length.
        MinioClient client = MinioClient.builder().endpoint(minio.getEndpoint()).credentials(minio.getAccessKey(), minio.getSecretKey()).build();
        client.putObject(PutObjectArgs.builder().bucket(file.getString("bucket")).object(file.getString("ossPath"))
                .stream(new ByteArrayInputStream(zip), zip.length, -1).build());
        // statObject throws when the object is absent, so a failed put stops the test here rather
        // than at the later callback.
        client.statObject(StatObjectArgs.builder().bucket(file.getString("bucket")).object(file.getString("ossPath")).build());
    }

    /**
     * Requests one upload task for the single folder scan_1700000000 with jawType 1 and scanItem
     * 1. The extra text is pasted just before the closing brace, so a non-empty value must start
     * with a comma. Returns the only file entry, which carries bucket, ossPath, transType and the
     * callbackData id.
     */
    JSONObject scanUploadTask(String orderId, String taskType, String extra) throws Exception {
        JSONArray files = post("/task/getFileTask", "{\"taskType\":\"" + taskType + "\",\"orderId\":\"" + orderId + "\",\"outputPath\":\"D:/ws/out\","
                + "\"uploadFiles\":[{\"folder\":{\"folderName\":\"scan_1700000000\"}}],\"jawType\":1,\"scanItem\":1" + extra + "}").getJSONArray("data");
        assertThat(files).hasSize(1);
        return files.getJSONObject(0);
    }

    @Test
    void scannedOrderUploadsItsScanAndMovesOnToDesign() throws Exception {
        // Two teeth, so scannerInit lists two entries; only the first is flagged PreToothScan
        // before the list is sent back as mapList.
        String id = newOrder(unique("S"), "16", "26");
        JSONArray teeth = get("/scanner/scannerInit/{id}", id).getJSONObject("data").getJSONArray("toothList");
        assertThat(teeth).hasSize(2);
        teeth.getJSONObject(0).put("PreToothScan", 1);

        // startVersion 2.1.0 shows up in the callback file name, and the registry Path prefixes
        // both the executable location and the UPlinkStartUp file written for the scanner.
        JSONObject start = post("/scanner/startScanner", "{\"orderId\":\"" + id + "\",\"workspace\":\"D:/ws\",\"startVersion\":\"2.1.0\",\"startType\":4,"
                + "\"registryList\":" + REGISTRY + ",\"mapList\":" + teeth + "}").getJSONObject("data");
        JSONObject exe = start.getJSONObject("exeStart");
        assertThat(exe.getString("path")).isEqualTo("C:/UP3D/Scanner/");
        assertThat(exe.getString("name")).isEqualTo("Scanner.exe");
        assertThat(strings(exe.getJSONArray("extraParamList"))).contains("UPLink=" + id, "ScannerType=Model", "--offline");
        assertThat(start.getJSONObject("writeFile").getString("filePath")).startsWith("C:/UP3D/Scanner/UPlinkStartUp/");
        assertThat(start.getJSONObject("writeFile").getJSONObject("data").getJSONArray("toothList")).hasSize(2);
        assertThat(strings(start.getJSONArray("callBackJsonAbsolutePath")).getFirst()).endsWith("callBack-2.1.0.json");
        // the stored start brings the per-tooth flags back
        assertThat(get("/scanner/scannerInit/{id}", id).getJSONObject("data").getJSONArray("toothList"))
                .extracting(t -> ((JSONObject) t).getIntValue("PreToothScan")).containsExactlyInAnyOrder(1, 0);

        // The listener is opened before the task request because requesting the task itself pushes
        // new_order_design and then task_upload_start, which are read in that order.
        try (Staff staff = new Staff()) {
            JSONObject file = scanUploadTask(id, "scanUpload", "");
            assertThat(file.getString("ossPath")).startsWith(id + "/scanUpload/").endsWith("/scan_1700000000.zip");
            assertThat(file.getString("bucket")).isEqualTo(minio.getBucket());
            assertThat(file.getString("transType")).isEqualTo("upload");
            assertThat(strings(staff.next("new_order_design").getJSONObject("body").getJSONArray("ids"))).containsExactly(id);
            assertThat(staff.next("task_upload_start").getJSONObject("body").getString("orderId")).isEqualTo(id);
            JSONObject detail = detail(id);
            // The order is already at design while scanStatus is still 0: asking for the upload
            // task moves the stage, and only the callback marks the scan done.
            assertThat(detail.getString("tech")).isEqualTo("design");
            assertThat(detail.getIntValue("scanStatus")).isZero();

            // Four bytes are stored, matching the fileSize "4" in the callback and the model size
            // of 4 checked after it.
            clientUploads(file, new byte[]{'P', 'K', 5, 6});
            // callbackId is the callbackData from the task entry; the callback pushes
            // task_upload_finish listing that same id.
            assertThat(post("/task/callBack", "{\"callbackId\":\"" + file.getString("callbackData") + "\",\"fileSize\":\"4\"}").getIntValue("code")).isEqualTo(200);
            JSONObject finish = staff.next("task_upload_finish").getJSONObject("body");
            assertThat(strings(finish.getJSONArray("callbackIds"))).containsExactly(file.getString("callbackData"));
        }
        // Checked after the listener is closed. The stage stays design and scanStatus is now 1,
        // with one model of type 1 and size 4.
        JSONObject detail = detail(id);
        assertThat(detail.getString("tech")).isEqualTo("design");
        assertThat(detail.getIntValue("scanStatus")).isEqualTo(1);
        JSONObject model = get("/order/orderModelList/{id}", id).getJSONArray("data").getJSONObject(0);
        assertThat(model.getIntValue("type")).isEqualTo(1);
        assertThat(model.getLongValue("size")).isEqualTo(4);
        // The finished scan also shows in the ready-software list, the scan-file flag and the
        // operation log, which holds both the start and the end entries.
        assertThat(strings(get("/order/softwareReady/{id}", id).getJSONArray("data"))).contains("scanner", "cad");
        assertThat(get("/order/hasScanFile/{id}", id).getBoolean("data")).isTrue();
        assertThat(get("/order/optList/{id}", id).getJSONArray("data")).extracting(o -> ((JSONObject) o).getString("operateType"))
                .contains("scan_start", "scan_end");
        // Downloading hands back a task for the very key the model was stored at, now with
        // transType download.
        JSONArray download = post("/scanner/downloadScanModel", "{\"orderId\":\"" + id + "\",\"workspace\":\"D:/ws\"}").getJSONArray("data");
        assertThat(download.getJSONObject(0).getString("ossPath")).isEqualTo(model.getString("path"));
        assertThat(download.getJSONObject(0).getString("transType")).isEqualTo("download");
    }

    @Test
    void callbacksForUnknownFailedOrFinishedTasks() throws Exception {
        // No listener is opened in this test, so pushes from the callbacks are not checked.
        String id = newOrder(unique("S"), "11");
        JSONObject file = scanUploadTask(id, "scanUpload", "");
        String callback = "{\"callbackId\":\"" + file.getString("callbackData") + "\",\"fileSize\":\"10\"}";
        // A callback for an id that was never handed out is still answered with 200 and leaves the
        // order's scanStatus at 0.
        assertThat(post("/task/callBack", "{\"callbackId\":\"000000000000000000000000\",\"fileSize\":\"10\"}").getIntValue("code")).isEqualTo(200);
        assertThat(detail(id).getIntValue("scanStatus")).isZero();
        // a callback the handler cannot use marks the task failed, and a later good one still counts
        post("/task/callBack", "{\"callbackId\":\"" + file.getString("callbackData") + "\",\"fileSize\":\"ten\"}");
        // Read straight from the uploadTask collection, where the callbackData id is the task's
        // _id.
        assertThat(mongo.findById(file.getString("callbackData"), JSONObject.class, "uploadTask").getIntValue("taskStatus")).isEqualTo(2);
        assertThat(detail(id).getIntValue("scanStatus")).isZero();
        post("/task/callBack", callback);
        assertThat(detail(id).getIntValue("scanStatus")).isEqualTo(1);
        assertThat(mongo.findById(file.getString("callbackData"), JSONObject.class, "uploadTask").getIntValue("taskStatus")).isEqualTo(1);
        // a second callback for the same task is ignored
        mongo.updateFirst(Query.query(Criteria.where("_id").is(id)), Update.update("scanStatus", 0), "order");
        post("/task/callBack", callback);
        assertThat(detail(id).getIntValue("scanStatus")).isZero();
        // an unknown task type gets no task
        assertThat(post("/task/getFileTask", "{\"taskType\":\"noSuchTask\",\"orderId\":\"" + id + "\"}").getJSONArray("data")).isEmpty();
    }

    @Test
    void rescanReplacesTheOldScanAndAPreScanKeepsTheStage() throws Exception {
        // startType 3 and no mapList, unlike the model start in the first test.
        String id = newOrder(unique("S"), "11");
        post("/scanner/startScanner", "{\"orderId\":\"" + id + "\",\"workspace\":\"D:/ws\",\"startVersion\":\"2.1.0\",\"startType\":3,\"registryList\":" + REGISTRY + "}");
        JSONObject first = scanUploadTask(id, "scanUpload", "");
        clientUploads(first, new byte[]{1});
        post("/task/callBack", "{\"callbackId\":\"" + first.getString("callbackData") + "\",\"fileSize\":\"1\"}");
        // Sending the order back to scan lets the next upload task run as a rescan of an order
        // that already has a stored scan model.
        post("/order/orderTechGoBack", "{\"orderId\":\"" + id + "\",\"tech\":\"scan\"}");
        // scan item 0 is a pre-scan only: the order stays at scan
        JSONObject second = post("/task/getFileTask", "{\"taskType\":\"scanUpload\",\"orderId\":\"" + id + "\",\"outputPath\":\"D:/ws/out\","
                + "\"uploadFiles\":[{\"folder\":{\"folderName\":\"scan_2\"}}],\"jawType\":3,\"scanItem\":0}").getJSONArray("data").getJSONObject(0);
        // With scanItem 0 the stage stays scan, while the scanItem 1 task in the first test moved
        // it to design.
        assertThat(detail(id).getString("tech")).isEqualTo("scan");
        // Still one model, but its path is now null: the rescan task clears the earlier scan's
        // file instead of adding a second model.
        JSONArray models = get("/order/orderModelList/{id}", id).getJSONArray("data");
        assertThat(models).hasSize(1);
        assertThat(models.getJSONObject(0).getString("path")).isNull();
        // The order listing's scannerInfo reports the pending upload as a pure pre-scan and
        // records that a pre-scan has happened.
        JSONObject scanner = listed(id, false).getJSONObject("scannerInfo");
        assertThat(scanner.getBoolean("isPurePreScan")).isTrue();
        assertThat(scanner.getBoolean("hasPreScanned")).isTrue();
        assertThat(second.getString("ossPath")).endsWith("/scan_2.zip");
    }

    @Test
    void calibrationOutputPathAndManualScanModel() throws Exception {
        String id = newOrder(unique("S"), "31");
        // scanType 1 picks the MiniSoft registry value; the returned name is its file part and the
        // first extra parameter is calibrate.
        JSONObject calibrate = post("/scanner/startScannerCalibrate", "{\"scanType\":1,\"registryList\":" + REGISTRY + "}").getJSONObject("data");
        assertThat(calibrate.getString("name")).isEqualTo("Mini.exe");
        assertThat(strings(calibrate.getJSONArray("extraParamList"))).first().isEqualTo("calibrate");

        JSONObject out = post("/scanner/localScanOutputPath", "{\"orderId\":\"" + id + "\",\"workspace\":\"D:/ws\",\"scanType\":1}").getJSONObject("data");
        String lab = detail(id).getString("labOrderNum");
        // The root is workspace + /Order/ + orderId_labOrderNum + /Scanner/; for an order abc with
        // labOrderNum 7 it would be D:/ws/Order/abc_7/Scanner/.
        assertThat(out.getString("outputRootPath")).isEqualTo("D:/ws/Order/" + id + "_" + lab + "/Scanner/");
        assertThat(out.getString("folderName")).startsWith("output_");
        assertThat(out.getString("scannerId")).isNotBlank();

        // A manual model upload records the given path directly, with no upload task or callback,
        // and that alone makes hasScanFile true.
        post("/scanner/uploadScanModel", "{\"orderId\":\"" + id + "\",\"name\":\"m.zip\",\"path\":\"" + id + "/manual/m.zip\",\"size\":9,"
                + "\"cachePath\":\"D:/c\",\"modelType\":1,\"isDecrypt\":false}");
        JSONArray models = get("/order/orderModelList/{id}", id).getJSONArray("data");
        assertThat(models).hasSize(1);
        assertThat(models.getJSONObject(0).getString("path")).isEqualTo(id + "/manual/m.zip");
        assertThat(get("/order/hasScanFile/{id}", id).getBoolean("data")).isTrue();
    }

    @Test
    void uploadLeftTooLongIsFailedAndPushed() throws Exception {
        String id = newOrder(unique("S"), "11");
        // The intraoral start is followed by a scanIntraoralUpload task, which sets
        // scannerInfo.uploadStatus to 1 while the upload is pending.
        post("/scanner/startIntraoralScanner", "{\"orderId\":\"" + id + "\",\"workspace\":\"D:/ws\",\"startVersion\":\"1.0\",\"registryList\":" + REGISTRY + "}");
        scanUploadTask(id, "scanIntraoralUpload", "");
        assertThat(listed(id, false).getJSONObject("scannerInfo").getIntValue("uploadStatus")).isEqualTo(1);
        // a fresh upload is left alone
        ReflectionTestUtils.invokeMethod(uploadCheck, "checkModelUploadStatus");
        assertThat(listed(id, false).getJSONObject("scannerInfo").getIntValue("uploadStatus")).isEqualTo(1);
        // gmtUpload is kept in epoch seconds, so dividing the millisecond clock by 1000 and taking
        // off 301 dates the upload start 5 minutes and 1 second back.
        mongo.updateFirst(Query.query(Criteria.where("orderId").is(id)), Update.update("gmtUpload", System.currentTimeMillis() / 1000 - 301), "orderScanner");
        try (Staff staff = new Staff()) {
            ReflectionTestUtils.invokeMethod(uploadCheck, "checkModelUploadStatus");
            // The failure push names the order and carries taskType scanUpload for this intraoral
            // task.
            JSONObject fail = staff.next("task_upload_fail").getJSONObject("body");
            assertThat(fail.getString("orderId")).isEqualTo(id);
            assertThat(fail.getString("taskType")).isEqualTo("scanUpload");
        }
        // After the push the order listing shows uploadStatus 3 for the failed upload.
        assertThat(listed(id, false).getJSONObject("scannerInfo").getIntValue("uploadStatus")).isEqualTo(3);
    }
}
