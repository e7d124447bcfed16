/*
 * Drives the AI design endpoints through the request and upload helpers inherited from
 * DesignTestSupport. Each test makes its own order and marks it scanned. After every step it
 * checks aiCadStatus, the pending list and the order's tech stage. The local test runs start, temp
 * upload, result upload and confirm. The error test feeds progress and error pushes and then
 * resets. The cloud test walks the balance and margin-line checks before a cloud order is accepted
 * and then fails.
 */
package com.prinono.dentalstation;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 9 and 10: AI design on the client (OnlineAiCrown.exe) and the cloud AI crown, which needs a balance. */
class AiCadTest extends DesignTestSupport {

    /**
     * Runs after every test, even a failing one, so the cloud login made in
     * cloudAiCrownIsRefusedWithoutABalance never carries into another test.
     */
    @AfterEach
    void signOut() throws Exception {
        cloudLogout();
    }

    private JSONObject startAiCad(String orderId) throws Exception {
        // REGISTRY is spliced in after a comma and before the closing brace, so it has to be one
        // or more complete JSON members.
        return ok(post("/cad/startAiCad", "{\"orderId\":\"" + orderId + "\",\"aiCadType\":1,\"workspace\":\"C:/ws/\","
                + "\"scanSourcePath\":\"C:/ws/scan/\",\"startVersion\":\"1\"," + REGISTRY + "}"));
    }

    private JSONObject cad(String orderId) throws Exception {
        return ok(get("/cad/cadDetail/{id}", orderId));
    }

    private List<String> pending() throws Exception {
        JSONObject record = ok(get("/cad/aiCadPendingRecord"));
        // Only allInProgressOrderIds is read. Membership in it is how the tests tell whether an
        // order still counts as pending.
        return record.getJSONArray("allInProgressOrderIds").toJavaList(String.class);
    }

    @Test
    void localAiDesignWaitsForConfirmationBeforeCam() throws Exception {
        String orderId = newOrder("scan", "11", "21");
        scanned(orderId);
        JSONObject start = startAiCad(orderId);
        assertEquals("OnlineAiCrown.exe", start.getJSONObject("exeStart").getString("name"));
        assertEquals(1, cad(orderId).getIntValue("aiCadStatus"));
        assertTrue(pending().contains(orderId));

        String edit = "{\"orderId\":\"" + orderId + "\",\"workspace\":\"C:/ws/\"}";
        // Before any temp file exists, the edit download answers with code 1051 instead of a file
        // list.
        assertEquals(1051, post("/cad/modelDownloadForAiCadEdit", edit).getIntValue("code"));
        // Only the first upload target is filled, with a single byte. That is enough for the next
        // edit download to list a file under aiCrownTempUpload.
        upload(fileTask("{\"taskType\":\"aiCrownTempUpload\",\"orderId\":\"" + orderId + "\",\"outputPath\":\"C:/ws/ai\","
                + "\"uploadFiles\":[{\"folder\":{\"folderName\":\"ai_temp\",\"cacheUuid\":\"u1\"},\"files\":[]}]}").get(0), new byte[]{1});
        JSONArray editFiles = ok(post("/cad/modelDownloadForAiCadEdit", edit));
        assertTrue(editFiles.toJavaList(JSONObject.class).stream().anyMatch(f -> f.getString("ossPath").contains("/aiCrownTempUpload/")));

        // The result upload targets come from the start response. Each one is filled, and the
        // upload of the results is what moves aiCadStatus to 3.
        List<JSONObject> upload = cadUpload(orderId, "aiCrown", start);
        for (JSONObject file : upload) {
            upload(file, new byte[]{2, 3});
        }
        // Designed but not yet confirmed: the order stays at design and shows the proposal.
        assertEquals(3, cad(orderId).getIntValue("aiCadStatus"));
        assertEquals("design", detail(orderId).getString("tech"));
        JSONArray preview = ok(get("/cad/aiCadPreview/{id}", orderId));
        assertEquals(2, preview.toJavaList(JSONObject.class).stream().filter(m -> m.getIntValue("type") == 16).count());
        assertTrue(pending().contains(orderId));

        // Confirmation moves aiCadStatus from 3 to 2 and the order from design to processing. It
        // records cadStatus 1, produces the type-3 models and takes the order off the pending
        // list.
        ok(get("/cad/aiCadConfirm/{id}", orderId));
        assertEquals(2, cad(orderId).getIntValue("aiCadStatus"));
        JSONObject order = detail(orderId);
        assertEquals("processing", order.getString("tech"));
        assertEquals(1, order.getIntValue("cadStatus"));
        assertEquals(2, models(orderId, 3).size());
        assertFalse(pending().contains(orderId));
    }

    @Test
    void aiDesignErrorStaysPendingUntilReset() throws Exception {
        String orderId = newOrder("scan", "46");
        scanned(orderId);
        startAiCad(orderId);
        // OnlineAiCrown.exe reports its progress and failures to the station, which passes them on.
        ok(get("/cloudServer/cloud/aiCad/pushAiCrownStatus?orderId={id}&status=2", orderId));
        assertEquals(2, cad(orderId).getIntValue("aiCadProgressStatus"));
        // An error push sets aiCadStatus to 4 and keeps the pushed code in aiCadErrStatus. The
        // order stays pending, so the error is never cleared on its own.
        ok(get("/cloudServer/cloud/aiCad/pushErrorMsg?orderId={id}&status=7", orderId));
        JSONObject cad = cad(orderId);
        assertEquals(4, cad.getIntValue("aiCadStatus"));
        assertEquals(7, cad.getIntValue("aiCadErrStatus"));
        assertTrue(pending().contains(orderId));

        // The reset is a PATCH, so it is built directly with MockMvcRequestBuilders and sent
        // through call.
        ok(call(org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch("/cad/resetAiCadError/{id}", orderId)));
        cad = cad(orderId);
        // Reset zeroes all three status fields and drops the order from pending, which puts it
        // back where it was before startAiCad.
        assertEquals(0, cad.getIntValue("aiCadStatus"));
        assertEquals(0, cad.getIntValue("aiCadErrStatus"));
        assertEquals(0, cad.getIntValue("aiCadProgressStatus"));
        assertFalse(pending().contains(orderId));
    }

    @Test
    void cloudAiCrownIsRefusedWithoutABalance() throws Exception {
        String orderId = newOrder("scan", "11", "21");
        scanned(orderId);
        cloudLogin();
        // The station's own checks: no credits, no AI crown licence.
        assertEquals(0, ((JSONObject) ok(get("/ai/getBalance"))).getIntValue("quantity"));
        JSONObject support = ok(get("/cad/cadTypeSupport/{id}", orderId));
        assertEquals(7, support.getIntValue("aiCad"));
        assertEquals(0, support.getIntValue("aiCadRemaining"));
        assertEquals(Boolean.FALSE, ok(get("/up3d/aiCrownAuth")));

        // The order has never run an online AI design, so isFirst is true. The returned parameter
        // object is sent back unchanged in every start request below.
        JSONObject parameter = ok(get("/cad/getOnlineAiCadParameter?orderId={id}", orderId));
        assertTrue(parameter.getBooleanValue("isFirst"));
        String start = "{\"orderId\":\"" + orderId + "\",\"parameter\":" + parameter.getJSONObject("parameter") + "}";
        // Without a margin line there is nothing to send.
        assertEquals(2012, post("/cad/startOnlineAiCad", start).getIntValue("code"));

        // genMarginLine hands back a cloud upload path and a local out path. The test writes the
        // margin data straight to storage with s3Put and then registers both paths with
        // uploadMarginLine.
        JSONObject margin = ok(post("/appbox/genMarginLine", "{\"orderId\":\"" + orderId + "\",\"workspace\":\"C:/ws/\"}"));
        s3Put(margin.getString("uploadPath"), "{\"teeth\":[11,21]}".getBytes());
        ok(post("/appbox/uploadMarginLine", "{\"orderId\":\"" + orderId + "\",\"localPath\":\"" + margin.getString("outPath")
                + "\",\"cloudPath\":\"" + margin.getString("uploadPath") + "\"}"));
        // With a balance of 0 the cloud refuses the order: the order stays at design.
        assertEquals(402, post("/cad/startOnlineAiCad", start).getIntValue("code"));
        assertEquals("design", detail(orderId).getString("tech"));
        // With points the cloud takes the order.
        giveAiCrownPoints(2);
        ok(post("/cad/startOnlineAiCad", start));
        JSONObject status = ok(get("/cad/getOnlineAiCadStatus?orderId={id}", orderId));
        // A cloudOrderId in the status shows the cloud accepted the job.
        assertNotNull(status.getLong("cloudOrderId"));
        // Taking the crowns in needs the desktop install's mesh tool (found through the Windows registry), which
        // this host lacks: the job ends failed, with nothing designed or moved on.
        eventually(() -> {
            try {
                return ((JSONObject) ok(get("/cad/getOnlineAiCadStatus?orderId={id}", orderId))).getIntValue("statusCode") == 5;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertEquals("design", detail(orderId).getString("tech"));
        // No type-3 models exist, unlike the confirmed local flow, which produced two.
        assertTrue(models(orderId, 3).isEmpty());
        // An unknown order gives a successful response with a null body, not an error code.
        assertNull(ok(get("/cad/getOnlineAiCadStatus?orderId={id}", "no-such-order")));
    }
}
