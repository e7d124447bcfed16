/*
 * Drives intraoral scanning through the station's HTTP routes and checks what the decrypt-status
 * route reports for the order. Every test first runs intraoralScan, which starts the scanner,
 * uploads a one-byte encrypted scan to object storage and fires the upload callback. That callback
 * is what creates a device record keyed by the hw value in the intraoralDeviceAuthInfo collection.
 * The tests then edit that record directly in MongoDB through setDevice and read the outcome
 * through decrypt, so each expected status follows only from the fields set so far, in the order
 * they were set.
 */
package com.prinono.dentalstation;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.prinono.dentalstation.service.IntraoralDeviceAuthService;

import io.minio.MinioClient;
import io.minio.PutObjectArgs;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

import static org.assertj.core.api.Assertions.assertThat;

/** Job 7: intraoral scans, their upload and the decrypt status of the device that made them. */
class IntraoralTest extends OrderTestSupport {

    /**
     * Seconds in a day, 86400, to match the time stamps below, which are currentTimeMillis divided
     * by 1000 and so also in seconds.
     */
    static final long DAY = 24 * 3600;

    @Autowired
    MongoTemplate mongo;

    @Autowired
    IntraoralDeviceAuthService deviceAuth;

    /** Starts the intraoral scanner for the order and uploads its encrypted scan made on device {@code hw}. */
    JSONObject intraoralScan(String orderId, String hw) throws Exception {
        post("/scanner/startIntraoralScanner", Map.of("orderId", orderId, "workspace", "D:/ws", "startVersion", "1.0", "registryList", ScanTest.registry()));
        // The upload task carries the device id (hw) and the key that the download route later
        // hands back; the first data entry holds the bucket, object key and callback id used
        // below.
        JSONObject file = post("/task/getFileTask", Map.of("taskType", "scanIntraoralUpload", "orderId", orderId, "outputPath", "D:/ws/oral",
                "uploadFiles", List.of(Map.of("folder", Map.of("folderName", "oral_1"))), "hw", hw, "encryptionKey", "secret-key"))
                .getJSONArray("data").getJSONObject(0);
        // The object has to exist in storage before the callback, which reports a size of 1 to
        // match the single byte written.
        MinioClient.builder().endpoint(minio.getEndpoint()).credentials(minio.getAccessKey(), minio.getSecretKey()).build()
                .putObject(PutObjectArgs.builder().bucket(file.getString("bucket")).object(file.getString("ossPath"))
                        .stream(new ByteArrayInputStream(new byte[]{9}), 1, -1).build());
        post("/task/callBack", Map.of("callbackId", file.getString("callbackData"), "fileSize", "1"));
        // The callback's effect is awaited by polling for the device record, at most 50 times 100
        // ms, about five seconds; if it never appears the method still returns, and later device
        // lookups see null.
        for (int i = 0; i < 50 && device(hw) == null; i++) {
            Thread.sleep(100);
        }
        return file;
    }

    /**
     * Returns the first device record whose cpuId equals hw, or null when none exists yet.
     */
    JSONObject device(String hw) {
        return mongo.findOne(Query.query(Criteria.where("cpuId").is(hw)), JSONObject.class, "intraoralDeviceAuthInfo");
    }

    /**
     * Sets name-value pairs on the device record; for example setDevice(hw, "status", 3) sets
     * status to 3. An odd number of arguments ends in an ArrayIndexOutOfBoundsException and a
     * non-String name in a ClassCastException, and updateFirst changes only the first match and
     * inserts nothing when the record is missing.
     */
    void setDevice(String hw, Object... fieldsAndValues) {
        Update update = new Update();
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            update.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        mongo.updateFirst(Query.query(Criteria.where("cpuId").is(hw)), update, "intraoralDeviceAuthInfo");
    }

    /**
     * The tests read status, uploadPath, sn and validityEndTime from the data of this answer.
     */
    JSONObject decrypt(String orderId) throws Exception {
        return get("/order/checkDecryptStatus?orderId=" + orderId);
    }

    @Test
    void intraoralScanIsStartedUploadedAndItsDeviceAwaitsALicence() throws Exception {
        String id = newOrder(unique("IO"), "16", "36");
        // Before any start the init route reports preScan 3; after a start with preScanItem upper
        // it echoes that item back, as checked further down.
        assertThat(get("/scanner/scanIntraoralInit/{id}", id).getJSONObject("data").getInnerMap()).containsEntry("preScan", 3);

        JSONObject start = post("/scanner/startIntraoralScanner", Map.of("orderId", id, "workspace", "D:/ws", "startVersion", "1.0",
                "registryList", ScanTest.registry(), "preScanItem", List.of("upper"))).getJSONObject("data");
        assertThat(start.getJSONObject("exeStart").getString("name")).isEqualTo("Oral.exe");
        assertThat(strings(start.getJSONObject("exeStart").getJSONArray("extraParamList"))).contains("StartType=UPDentalStation", "ScannerType=Oral");
        JSONObject info = start.getJSONObject("writeFile").getJSONObject("data");
        // The key written for the scanner is a 100-character alphanumeric string, not the
        // "secret-key" given to the upload task; the download route returns the latter.
        assertThat(info.getString("encryptionKey")).hasSize(100).matches("[A-Za-z0-9]+");
        assertThat(info.getString("modelType")).isEqualTo("3");
        assertThat(info.getString("patientName")).isEqualTo(detail(id).getString("labOrderNum"));
        assertThat(info.getString("orderNum")).startsWith("DH-offline-");
        assertThat(info.getJSONArray("toothList")).hasSize(2);
        // The callback file name carries the start version, so version 1.0 gives
        // callBack_1.0.json.
        assertThat(strings(start.getJSONArray("callBackJsonAbsolutePath")).getFirst()).endsWith("callBack_1.0.json");
        assertThat(strings(get("/scanner/scanIntraoralInit/{id}", id).getJSONObject("data").getJSONArray("preScanItem"))).containsExactly("upper");

        String hw = unique("CPU");
        // The returned key is where the scan was stored; after the upload the order stands at
        // design, uploadStatus is 2 and a type 2 model points at that key.
        String key = intraoralScan(id, hw).getString("ossPath");
        assertThat(detail(id).getString("tech")).isEqualTo("design");
        assertThat(listed(id, false).getJSONObject("scannerInfo").getIntValue("uploadStatus")).isEqualTo(2);
        JSONObject model = get("/order/orderModelList/{id}", id).getJSONArray("data").getJSONObject(0);
        assertThat(model.getIntValue("type")).isEqualTo(2);
        assertThat(model.getString("path")).isEqualTo(key);
        JSONObject download = post("/scanner/downloadScanModel", Map.of("orderId", id, "workspace", "D:/ws")).getJSONArray("data").getJSONObject(0);
        assertThat(download.getBoolean("isEncrypt")).isTrue();
        assertThat(download.getString("encryptionKey")).isEqualTo("secret-key");

        // the device was never confirmed by the cloud (its status route refuses): no decrypting
        assertThat(device(hw).getLongValue("syncTime")).isEqualTo(-1);
        // With syncTime still -1 the status is 4 and no upload path is offered.
        JSONObject status = decrypt(id).getJSONObject("data");
        assertThat(status.getIntValue("status")).isEqualTo(4);
        assertThat(status.get("uploadPath")).isNull();
    }

    @Test
    void decryptStatusFollowsTheDeviceRecord() throws Exception {
        String id = newOrder(unique("IO"), "11");
        String hw = unique("CPU");
        intraoralScan(id, hw);
        // now is in seconds, so it can be stored straight into syncTime and validityEndTime and
        // offset by multiples of DAY.
        long now = System.currentTimeMillis() / 1000;

        // Each setDevice changes only the fields it names, so later steps keep earlier ones; the
        // sn set here is still on the record when status 5 echoes it.
        setDevice(hw, "syncTime", now, "status", 2, "sn", "SN-" + hw);
        assertThat(decrypt(id).getJSONObject("data").getIntValue("status")).isEqualTo(2);
        setDevice(hw, "status", 3);
        assertThat(decrypt(id).getJSONObject("data").getIntValue("status")).isEqualTo(3);
        // licence ran out, then was applied for again
        setDevice(hw, "status", 1, "validityEndTime", now - 10 * DAY);
        // Status 1 with an end time 864000 seconds in the past gives 5 and echoes sn and the end
        // time; setting isSubmitApply on the same record then gives 8.
        JSONObject expired = decrypt(id).getJSONObject("data");
        assertThat(expired.getInnerMap()).containsEntry("status", 5).containsEntry("sn", "SN-" + hw);
        assertThat(expired.getLongValue("validityEndTime")).isEqualTo(now - 10 * DAY);
        setDevice(hw, "isSubmitApply", true);
        assertThat(decrypt(id).getJSONObject("data").getIntValue("status")).isEqualTo(8);
        // a lasting licence synced lately: the decrypted scan may be uploaded
        setDevice(hw, "validityEndTime", -1L);
        // Status 0 comes with an upload path of the form id/IntraoralDecryptUpload/…/oral_1.zip,
        // matching the oral_1 folder named in the upload task.
        JSONObject ok = decrypt(id).getJSONObject("data");
        assertThat(ok.getIntValue("status")).isZero();
        assertThat(ok.getString("uploadPath")).startsWith(id + "/IntraoralDecryptUpload/").endsWith("/oral_1.zip");
        // thirty days without a sync age the record
        setDevice(hw, "syncTime", now - 31 * DAY);
        // A syncTime 31 days old, 2678400 seconds, is past thirty days; checkAll re-examines the
        // records at once and the status drops back to 4 even though the end time is still -1.
        deviceAuth.checkAll();
        assertThat(decrypt(id).getJSONObject("data").getIntValue("status")).isEqualTo(4);

        // the client uploads the decrypted scan in place of the encrypted one
        post("/scanner/uploadScanModel", Map.of("orderId", id, "name", "oral_1.zip", "path", ok.getString("uploadPath"), "size", 5,
                "cachePath", "D:/c", "modelType", 2, "isDecrypt", true));
        // The upload marked isDecrypt replaces the encrypted model, so only the decrypted path is
        // listed, and the status turns 0 even though the device record was just aged.
        JSONArray models = get("/order/orderModelList/{id}", id).getJSONArray("data");
        assertThat(models).extracting(m -> ((JSONObject) m).getString("path")).containsExactly(ok.getString("uploadPath"));
        assertThat(decrypt(id).getJSONObject("data").getIntValue("status")).isZero();
        // An order with no intraoral scan gets code 2018 at the top level instead of a status in
        // data.
        assertThat(decrypt(newOrder(unique("IO"), "12")).getIntValue("code")).isEqualTo(2018);
    }

    @Test
    void applyingForADeviceLicenceIsRefusedByTheCloud() throws Exception {
        String id = newOrder(unique("IO"), "11");
        String hw = unique("CPU");
        intraoralScan(id, hw);
        long now = System.currentTimeMillis() / 1000;
        setDevice(hw, "syncTime", now, "status", 1, "validityEndTime", now - DAY, "sn", "SN-" + hw);
        // While the station is signed out of the cloud, the apply route answers 1033.
        assertThat(get("/order/applyIntraoral?sn=SN-" + hw).getIntValue("code")).isEqualTo(1033);

        String account = unique("lab") + "@mail.example";
        post("/up3d/sendVerifyCode", Map.of("account", account));
        // The verification code is read from the sent-mail list fetched over plain HTTP, taking
        // the first message addressed to this account; orElseThrow fails the test if none arrived.
        JSONArray outbox = JSON.parseObject(HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://dev.remote-platform.example/standin/outbox")).build(),
                HttpResponse.BodyHandlers.ofString()).body()).getJSONArray("data");
        String text = outbox.stream().map(m -> (JSONObject) m).filter(m -> account.equals(m.getString("to"))).findFirst().orElseThrow().getString("text");
        // Keeps the six digits after the leading non-digits, e.g. "code 123456 valid" becomes
        // "123456".
        String code = text.replaceAll("\\D*(\\d{6}).*", "$1");
        assertThat(post("/up3d/register", Map.of("account", account, "code", code, "password", "pw1")).getIntValue("code")).isEqualTo(200);
        assertThat(post("/up3d/login", Map.of("account", account, "password", "pw1")).getIntValue("code")).isEqualTo(200);
        try {
            // An unknown sn gives 500 and a known one 403 with a message containing refused; the
            // refusal leaves isSubmitApply false, so decrypt still reports 5 for the expired
            // licence.
            assertThat(get("/order/applyIntraoral?sn=no-such-sn").getIntValue("code")).isEqualTo(500);
            JSONObject refused = get("/order/applyIntraoral?sn=SN-" + hw);
            assertThat(refused.getIntValue("code")).isEqualTo(403);
            assertThat(refused.getString("msg")).contains("refused");
            assertThat(device(hw).getBoolean("isSubmitApply")).isFalse();
            assertThat(decrypt(id).getJSONObject("data").getIntValue("status")).isEqualTo(5);
        } finally {
            // Logging out in finally keeps a failed assertion from leaving the station signed in
            // for the next test.
            post("/up3d/logout", Map.of());
        }
    }
}
