/*
 * Checks the paths the station computes for the desktop client: the local order folder under the
 * default or a custom naming rule, and the MinIO objects to download for one order or several.
 * Scan and CAD files are added through OrderTestSupport helpers. The download routes also set the
 * order's isDownloadModel flag, which the list then shows.
 */
package com.prinono.dentalstation;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

/** Job 5: the order folder and the model download lists the desktop client fetches from MinIO. */
class OrderFilesTest extends OrderTestSupport {

    /**
     * A custom folder layout: root E:/lab, then labOrderNum and the deliver date joined by an
     * underscore.
     */
    static final Map<String, Object> BY_LAB_AND_DATE = Map.of("isJewelry", false, "isUpdate", true, "orderWorkspace", "E:/lab",
            "fields", List.of("labOrderNum", "deliverTime"));

    @Test
    void orderFolderAndModelListsPointAtTheScanInMinio() throws Exception {
        String id = newOrder(unique("F"), "16", "26");
        String lab = detail(id).getString("labOrderNum");
        assertThat(post("/order/orderFolder", Map.of("orderId", id, "workspace", "D:/ws")).getString("data"))
                .isEqualTo("D:/ws/Order/" + id + "_" + lab + "/");
        // The expected day is computed in the JVM's default zone, so the expected folder follows
        // the zone the tests run in.
        String day = java.time.LocalDate.ofInstant(java.time.Instant.ofEpochSecond(1735689600L), java.time.ZoneId.systemDefault()).toString();
        assertThat(post("/order/orderFolder", Map.of("orderId", id, "workspace", "D:/ws", "list", List.of(BY_LAB_AND_DATE))).getString("data"))
                .isEqualTo("E:/lab/" + lab + "_" + day + "/");
        assertThat(get("/order/hasScanFile/{id}", id).getBoolean("data")).isFalse();
        // Before any scan is added, both the scan check and the download list are empty.
        assertThat(post("/order/allModelDownload", Map.of("orderId", id, "workspace", "D:/ws")).getJSONArray("data")).isEmpty();

        String key = scanned(id, new byte[]{7}).getString("ossPath");
        cadModel(id, "16");
        JSONArray all = post("/order/allModelDownload", Map.of("orderId", id, "workspace", "D:/ws")).getJSONArray("data");
        // Both the scan and the CAD upload appear, each tagged with the configured MinIO bucket.
        assertThat(all).extracting(f -> ((JSONObject) f).getString("ossPath")).containsExactlyInAnyOrder(key, id + "/cadUpload/16.stl");
        assertThat(all).allSatisfy(f -> assertThat(((JSONObject) f).getString("bucket")).isEqualTo(minio.getBucket()));

        JSONArray models = get("/order/orderModelList/{id}", id).getJSONArray("data");
        // Type 1 selects the scan model, whose name is made of lab, customer, patient and id,
        // ending in .zip.
        JSONObject scan = models.stream().map(m -> (JSONObject) m).filter(m -> m.getIntValue("type") == 1).findFirst().orElseThrow();
        assertThat(scan.getString("name")).isEqualTo(lab + "-Smile Clinic-Patient " + lab + "-" + id + ".zip");
        assertThat(models).allSatisfy(m -> assertThat(((JSONObject) m).getBoolean("display")).isTrue());

        JSONArray one = post("/order/modelDownload", Map.of("orderIds", List.of(id), "path", "F:/out/")).getJSONArray("data");
        assertThat(one).hasSize(1);
        assertThat(one.getJSONObject(0).getString("ossPath")).isEqualTo(key);
        // A single-order download puts only the scan directly into the path, under the name
        // orderModelList gives.
        assertThat(one.getJSONObject(0).getString("localPath")).isEqualTo("F:/out/" + scan.getString("name"));
        assertThat(listed(id, false).getBoolean("isDownloadModel")).isTrue();

        JSONArray many = post("/order/modelDownloads", Map.of("orderIds", List.of(id), "path", "F:/out")).getJSONArray("data");
        assertThat(many).hasSize(2);
        // The plural route adds a folder <id>_<lab>/ for each order under the path, even when the
        // path has no trailing slash. modelTypes [3] keeps only the CAD upload.
        assertThat(many).allSatisfy(f -> assertThat(((JSONObject) f).getString("localPath")).startsWith("F:/out/" + id + "_" + lab + "/"));
        assertThat(post("/order/modelDownloads", Map.of("orderIds", List.of(id), "path", "F:/out", "modelTypes", List.of(3))).getJSONArray("data"))
                .extracting(f -> ((JSONObject) f).getString("ossPath")).containsExactly(id + "/cadUpload/16.stl");
    }

    @Test
    void exportNamesTheOrdersThatHaveNoScan() throws Exception {
        String withScan = newOrder(unique("E"), "11");
        String key = scanned(withScan, new byte[]{1}).getString("ossPath");
        String lab1 = unique("E");
        String lab2 = unique("E");
        String noScan1 = newOrder(lab1, "12");
        String noScan2 = newOrder(lab2, "13");
        JSONObject export = post("/order/modelExport", Map.of("orderIds", List.of(withScan, noScan1, noScan2), "path", "F:/x/")).getJSONObject("data");
        assertThat(export.getJSONArray("localFileDtos")).extracting(f -> ((JSONObject) f).getString("ossPath")).containsExactly(key);
        // Orders with no scan are named by lab number, joined with '、' in request order. When
        // every order has a scan, the field is absent.
        assertThat(export.getString("labOrderNums")).isEqualTo(lab1 + "、" + lab2);
        assertThat(listed(withScan, false).getBoolean("isDownloadModel")).isTrue();
        // isDownloadModel is set only on the order that had a file to download. The others stay
        // null.
        assertThat(listed(noScan1, false).getBoolean("isDownloadModel")).isNull();
        assertThat(post("/order/modelExport", Map.of("orderIds", List.of(withScan), "path", "F:/x/")).getJSONObject("data").get("labOrderNums")).isNull();
    }
}
