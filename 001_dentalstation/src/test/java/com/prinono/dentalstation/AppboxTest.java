package com.prinono.dentalstation;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 12: the model editor, the margin-line tool, the viewer and the appbox uploads, with their file tasks. */
class AppboxTest extends DesignTestSupport {

    private String startMe(String orderId, int modelType) throws Exception {
        return post("/appbox/startME", "{\"orderId\":\"" + orderId + "\",\"modelType\":" + modelType + ",\"workspace\":\"C:/ws/\","
                + "\"scanSourcePath\":\"C:/ws/scan/\",\"startVersion\":1,\"processFile\":0,\"notationType\":\"FDI\"," + REGISTRY + "}").toJSONString();
    }

    private JSONObject meDownload(String route, String orderId, int meType) throws Exception {
        return ok(post(route, "{\"orderId\":\"" + orderId + "\",\"workspace\":\"C:/ws/\",\"meType\":" + meType + "}"));
    }

    private void meTemp(String orderId, String taskType, String scanFileId) throws Exception {
        upload(fileTask("{\"taskType\":\"" + taskType + "\",\"orderId\":\"" + orderId + "\",\"scanFileId\":\"" + scanFileId
                + "\",\"outputPath\":\"C:/ws/me/\",\"uploadFiles\":[{\"folder\":{\"folderName\":\"temp\",\"cacheUuid\":\"c\"},\"files\":[]}]}").get(0),
                new byte[]{1});
    }

    @Test
    void modelEditorRepairsScanForDesign() throws Exception {
        String orderId = newOrder("scan", "11", "21");
        scanned(orderId);
        assertEquals(1004, JSONObject.parseObject(startMe("no-such-order", -1)).getIntValue("code"));
        JSONObject start = ok(JSONObject.parseObject(startMe(orderId, -1)));
        List<JSONObject> written = start.getJSONArray("writeFileList").toJavaList(JSONObject.class);
        JSONObject info = written.stream().filter(f -> f.getString("filePath").endsWith("UPDentalModelEditorInfo.json")).findFirst()
                .orElseThrow().getJSONObject("data");
        assertEquals(List.of(11, 21), info.getJSONArray("toothList").toJavaList(JSONObject.class).stream().map(t -> t.getInteger("tooth")).toList());
        String output = written.stream().filter(f -> f.getString("filePath").endsWith("PathLocator.json")).findFirst()
                .orElseThrow().getJSONObject("data").getString("outputPath");
        assertTrue(output.contains("/ModelRepair/"));
        assertTrue(start.getJSONArray("callBackJsonAbsolutePath").getString(0).replace("//", "/").startsWith(output));

        String scanId = models(orderId, 1).get(0).getString("id");
        meTemp(orderId, "meRepairTemp", scanId);
        assertTrue(meDownload("/appbox/startMEDownloadV2", orderId, -1).getBooleanValue("isTempFileValid"));

        // The repaired jaws replace the scan for design; a ScanResult.json naming them goes into MinIO.
        // (Models are dated in seconds; the split download takes the newest source, so let a second pass.)
        Thread.sleep(1100);
        String repair = "{\"taskType\":\"up3dModelEditor\",\"orderId\":\"" + orderId + "\",\"forDesign\":1,"
                + "\"uploadFiles\":[{\"folder\":{\"folderName\":\"output_1\"},\"files\":["
                + "{\"fileName\":\"up.stl\",\"filePath\":\"C:/ws/me/output_1/up.stl\",\"modelType\":1,\"scanType\":1},"
                + "{\"fileName\":\"low.stl\",\"filePath\":\"C:/ws/me/output_1/low.stl\",\"modelType\":1,\"scanType\":5}]}]}";
        List<JSONObject> files = fileTask(repair);
        assertEquals(2, files.size());
        for (JSONObject file : files) {
            upload(file, "solid me".getBytes());
        }
        List<JSONObject> repaired = models(orderId, 5);
        assertEquals(2, repaired.size());
        assertTrue(repaired.stream().allMatch(m -> m.getIntValue("size") == 8));
        JSONObject split = meDownload("/appbox/startMESplitDownload", orderId, 0);
        List<JSONObject> sources = split.getJSONArray("newScanFiles").toJavaList(JSONObject.class);
        String scanResult = sources.stream().map(f -> f.getString("ossPath")).filter(p -> p.endsWith("ScanResult.json")).findFirst().orElseThrow();
        JSONObject result = JSON.parseObject(new String(s3Get(BUCKET, scanResult), StandardCharsets.UTF_8));
        assertEquals("up.stl", result.getString("up_model"));
        assertEquals("low.stl", result.getString("low_model"));
        assertEquals(3, sources.size());

        // A die split of those, with its own temp file.
        List<JSONObject> dies = fileTask("{\"taskType\":\"up3dDieSplit\",\"orderId\":\"" + orderId + "\",\"forDesign\":0,"
                + "\"uploadFiles\":[{\"folder\":{\"folderName\":\"output_2\"},\"files\":["
                + "{\"fileName\":\"die.stl\",\"filePath\":\"C:/ws/me/output_2/die.stl\",\"modelType\":2,\"scanType\":-1}]}]}");
        upload(dies.get(0), new byte[]{9});
        assertEquals(1, models(orderId, 7).size());
        meTemp(orderId, "meSplitTemp", split.getString("newScanFileId"));
        JSONObject lastSplit = meDownload("/appbox/startMESplitDownload", orderId, 0);
        assertEquals(split.getString("newScanFileId"), lastSplit.getString("lastScanFileId"));

        // A second repair for design replaces the models of the first.
        for (JSONObject file : fileTask(repair)) {
            upload(file, "solid me".getBytes());
        }
        assertEquals(2, models(orderId, 5).size());

        // A new scan makes the earlier repair temp file stale.
        scanned(orderId);
        assertFalse(meDownload("/appbox/startMEDownloadV2", orderId, -1).getBooleanValue("isTempFileValid"));

        JSONObject viewer = ok(post("/appbox/startUpViewer", "{\"orderId\":\"" + orderId + "\",\"modelIds\":[\""
                + models(orderId, 1).get(0).getString("id") + "\"],\"workspace\":\"C:/ws/\"," + REGISTRY + "}"));
        assertEquals(1, viewer.getJSONArray("localFileList").size());
        assertEquals("uplinkTemp/" + orderId + "/", viewer.getJSONObject("startJson").getString("modelList"));
    }

    @Test
    void marginLineSetsInsertDirectionsAndTravelsWithTheScan() throws Exception {
        String orderId = newOrder("scan", "11", "21");
        scanned(orderId);
        String start = "{\"orderId\":\"" + orderId + "\",\"workspace\":\"C:/ws/\",\"scanSourcePath\":\"C:/ws/scan/\",\"startVersion\":2," + REGISTRY + "}";
        JSONObject business = businessInfo(start);
        assertEquals("", business.getString("marginLine"));
        JSONObject order = writtenFile(start, "UPDentalInfo.json");
        assertEquals("Li Wei", order.getString("patientName"));
        assertEquals("Dr Chen", order.getString("doctorName"));
        assertEquals(2, business.getJSONArray("teethInfo").size());

        for (int round = 0; round < 2; round++) {
            JSONObject file = fileTask("{\"taskType\":\"marginLine\",\"orderId\":\"" + orderId + "\",\"uploadFiles\":[{\"files\":["
                    + "{\"fileName\":\"MarginLine.json\",\"filePath\":\"C:/ws/ml/output_" + round + "/\",\"insertDir\":["
                    + "{\"fdi\":11,\"direction\":[0,0," + (round + 1) + "]},{\"fdi\":[21],\"direction\":[0,1,0]}]}]}]}").get(0);
            upload(file, "{}".getBytes());
        }
        List<JSONObject> lines = models(orderId, 13);
        assertEquals(1, lines.size());
        JSONArray units = detail(orderId).getJSONArray("styleUnitList");
        assertEquals(List.of(0, 0, 2), units.getJSONObject(0).getJSONArray("direction").toJavaList(Integer.class));
        assertEquals(List.of(0, 1, 0), units.getJSONObject(1).getJSONArray("direction").toJavaList(Integer.class));
        assertEquals("marginLine.json", businessInfo(start).getString("marginLine"));

        // The margin line is fetched into the unzipped scan folder.
        JSONArray download = ok(post("/appbox/startMarginLineDownload", "{\"orderId\":\"" + orderId + "\",\"workspace\":\"C:/ws/\"}"));
        assertEquals(download.getJSONObject(0).getString("zipTarget") + "/MarginLine.json", download.getJSONObject(1).getString("localPath"));
        assertEquals(lines.get(0).getString("path"), download.getJSONObject(1).getString("ossPath"));
    }

    private JSONObject businessInfo(String start) throws Exception {
        return writtenFile(start, "BusinessInfo.json");
    }

    private JSONObject writtenFile(String start, String name) throws Exception {
        JSONObject res = ok(post("/appbox/startMarginLine", start));
        return res.getJSONArray("writeFileList").toJavaList(JSONObject.class).stream()
                .filter(f -> f.getString("filePath").endsWith(name)).findFirst().orElseThrow().getJSONObject("data");
    }

    @Test
    void generatedBaseIsReplacedAndGumModelsStayUntilDeleted() throws Exception {
        String orderId = newOrder("scan", "36");
        scanned(orderId);
        for (int i = 0; i < 2; i++) {
            String base = ok(post("/appbox/getUploadGenBaseCloudPath", "{\"orderId\":\"" + orderId + "\",\"filename\":\"base.stl\"}"));
            s3Put(base, new byte[]{1});
            ok(post("/appbox/uploadGenBaseModel", "{\"orderId\":\"" + orderId + "\",\"localPath\":\"C:/ws/base.stl\",\"cloudPath\":\"" + base + "\"}"));
            String gum = ok(post("/appbox/uploadGumModelCloudPath", "{\"orderId\":\"" + orderId + "\",\"filename\":\"gum.stl\"}"));
            s3Put(gum, new byte[]{2});
            ok(post("/appbox/uploadGumModel", "{\"orderId\":\"" + orderId + "\",\"localPath\":\"C:/ws/gum.stl\",\"cloudPath\":\"" + gum + "\"}"));
        }
        assertEquals(1, models(orderId, 14).size());
        List<JSONObject> gums = models(orderId, 18);
        assertEquals(2, gums.size());

        ok(call(org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post("/appbox/deleteGumModel").param("orderId", orderId)));
        assertTrue(models(orderId, 18).isEmpty());
        for (JSONObject gum : gums) {
            eventually(() -> {
                try {
                    return s3Get(BUCKET, gum.getString("path")) == null;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }
}
