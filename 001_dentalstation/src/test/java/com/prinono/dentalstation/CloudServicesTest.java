/*
 * Covers three cloud-backed features: software information under /appbox/software, sending a
 * scanned order's design out through the /cuspy endpoints and polling it back, and binding
 * intraoral scanners under /intraoral. The outsourcing tests create and scan an order and send it.
 * awaitCuspy() then waits until the sub-order reaches a given status and step. A poll is triggered
 * either through /server/syncCuspyOrder or by calling the schedule's syncCuspyOrder by reflection.
 * signOut() logs the station out of the cloud after each test.
 */
package com.prinono.dentalstation;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.prinono.dentalstation.frame.schedule.CuspyOrderSyncSchedule;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 13, 15 and 16, all through the cloud stand-in: appbox software info, Cuspy outsourcing, intraoral contracts. */
class CloudServicesTest extends DesignTestSupport {

    /**
     * Its syncCuspyOrder method is called by reflection so that a poll runs at once instead of at
     * its scheduled time.
     */
    @Autowired
    private CuspyOrderSyncSchedule cuspyOrderSyncSchedule;

    @AfterEach
    void signOut() throws Exception {
        cloudLogout();
    }

    @Test
    void softwareInfoComesFromEitherCloudList() throws Exception {
        // Open to the appbox before anyone signs in.
        JSONObject listed = JSON.parseObject(mvc.perform(MockMvcRequestBuilders.get("/appbox/software/12")).andReturn().getResponse()
                .getContentAsString(StandardCharsets.UTF_8)).getJSONObject("data");
        assertEquals("Scan viewer", listed.getString("name"));
        assertEquals("2.3.1", listed.getString("latestVersionNumber"));
        JSONObject detail = ok(get("/appbox/software/31"));
        assertEquals("Model editor", detail.getString("name"));
        assertEquals(2, detail.getIntValue("productCategory"));
        // An id found in neither list gives null data instead of a failure.
        assertNull(ok(get("/appbox/software/99")));
    }

    private String saveCuspy(String orderId) throws Exception {
        // Sends one unit for tooth 11. The sub-order id is not taken from this reply but from the
        // order's operation list, as the first entry that carries a cuspyOrderId.
        ok(post("/cuspy/saveCuspyOrder", "{\"orderId\":\"" + orderId + "\",\"deliverHours\":48,\"cadType\":1,\"cuspyStyleUnitList\":["
                + "{\"tooth\":\"11\",\"styleType\":2,\"repairType\":0,\"colorName\":\"A2\",\"materialName\":\"Zirconia\",\"userMaterialId\":\"1\","
                + "\"userMaterialName\":\"ZirPro-HT\",\"userMaterialNameTrans\":\"ZirPro-HT\",\"enlargeScale\":\"1.2500\"}]}"));
        JSONArray ops = ok(get("/order/optList/{id}", orderId));
        return ops.toJavaList(JSONObject.class).stream().map(o -> o.getString("cuspyOrderId")).filter(id -> id != null).findFirst().orElseThrow();
    }

    private JSONObject cuspy(String cuspyId) throws Exception {
        return ok(get("/cuspy/cuspyOrderDetail/{id}", cuspyId));
    }

    private void awaitCuspy(String cuspyId, int status, int step) throws InterruptedException {
        // Retries until both the status and the step match. A failed request is rethrown unchecked
        // because the lambda cannot throw a checked exception.
        eventually(() -> {
            try {
                JSONObject c = cuspy(cuspyId);
                return c.getIntValue("cuspyOrderStatus") == status && c.getIntValue("cuspyOrderStep") == step;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    void cuspyOutsourcingComesBackDesigned() throws Exception {
        String orderId = newOrder("scan", "11");
        scanned(orderId);
        // Sent while the station is not signed in to the cloud: it fails, and blocks a second send.
        String cuspyId = saveCuspy(orderId);
        // A send made while signed out ends at status 3, step 0, with errorCode 2004. A further
        // save on the same order is then refused with 1023.
        awaitCuspy(cuspyId, 3, 0);
        assertEquals(2004, cuspy(cuspyId).getIntValue("errorCode"));
        assertEquals(1023, post("/cuspy/saveCuspyOrder", "{\"orderId\":\"" + orderId + "\",\"cuspyStyleUnitList\":[]}").getIntValue("code"));

        cloudLogin();
        // Resending the same sub-order after sign-in reaches status 1, step 3. It records the env
        // and stores the scan file, and the order is marked as sent out.
        ok(get("/cuspy/resaveCuspyOrder/{id}", cuspyId));
        awaitCuspy(cuspyId, 1, 3);
        JSONObject sent = cuspy(cuspyId);
        assertEquals("api-dev", sent.getString("env"));
        assertNotNull(s3Get(BUCKET, sent.getString("scanFile")));
        assertTrue(detail(orderId).getBooleanValue("isExpatriating"));

        // Polled by hand and by the schedule: the cloud has finished the design by the second poll.
        ok(get("/server/syncCuspyOrder/{num}", sent.getString("orderNum")));
        // By this second poll the design is finished: status 2 and one received unit whose model
        // is stored. The order is back to processing, no longer marked as sent out, and holds one
        // type-3 model.
        ReflectionTestUtils.invokeMethod(cuspyOrderSyncSchedule, "syncCuspyOrder");
        JSONObject done = cuspy(cuspyId);
        assertEquals(2, done.getIntValue("cuspyOrderStatus"));
        List<JSONObject> received = done.getJSONArray("receiveStyleUnitList").toJavaList(JSONObject.class);
        assertEquals(1, received.size());
        assertNotNull(s3Get(BUCKET, received.get(0).getString("modelPath")));
        JSONObject order = detail(orderId);
        assertEquals("processing", order.getString("tech"));
        assertFalse(order.getBooleanValue("isExpatriating"));
        assertEquals(1, models(orderId, 3).size());

        // Finished sub-orders cannot be recalled; the cloud says so and nothing changes.
        assertEquals(409, get("/cuspy/cancelCuspyOrder/{id}", cuspyId).getIntValue("code"));
        // The refused cancel leaves the status at 2, and a sync for an unknown order number
        // answers 500.
        assertEquals(2, cuspy(cuspyId).getIntValue("cuspyOrderStatus"));
        assertEquals(500, get("/server/syncCuspyOrder/{num}", "no-such-order").getIntValue("code"));
    }

    @Test
    void cuspyOrderCanBeRecalledWhileInWork() throws Exception {
        cloudLogin();
        String orderId = newOrder("scan", "21");
        scanned(orderId);
        String cuspyId = saveCuspy(orderId);
        awaitCuspy(cuspyId, 1, 3);
        // Cancelling while the design is in progress sets status 4 and clears the order's sent-out
        // flag.
        ok(get("/cuspy/cancelCuspyOrder/{id}", cuspyId));
        assertEquals(4, cuspy(cuspyId).getIntValue("cuspyOrderStatus"));
        assertFalse(detail(orderId).getBooleanValue("isExpatriating"));
        // A recalled order is not polled again and takes nothing back.
        ReflectionTestUtils.invokeMethod(cuspyOrderSyncSchedule, "syncCuspyOrder");
        // Two runs of the schedule bring nothing back: the received list stays empty and the order
        // stays at design.
        ReflectionTestUtils.invokeMethod(cuspyOrderSyncSchedule, "syncCuspyOrder");
        assertTrue(cuspy(cuspyId).getJSONArray("receiveStyleUnitList").isEmpty());
        assertEquals("design", detail(orderId).getString("tech"));
    }

    @Test
    void intraoralContractDevices() throws Exception {
        String page = "{\"current\":1,\"size\":10}";
        // Before sign-in, the device list answers 1033.
        assertEquals(1033, post("/intraoral/deviceList", page).getIntValue("code"));
        cloudLogin();
        // A random serial keeps this device apart from devices bound in earlier runs, since
        // devices are found by their sn.
        String sn = "SN-" + UUID.randomUUID().toString().substring(0, 6);
        ok(post("/intraoral/contractBind", "{\"sn\":\"" + sn + "\",\"isPermissionUse\":true}"));
        JSONArray devices = ok(post("/intraoral/deviceList", page));
        JSONObject device = devices.toJavaList(JSONObject.class).stream().filter(d -> sn.equals(d.getString("sn"))).findFirst().orElseThrow();
        assertTrue(device.getBooleanValue("isPermissionUse"));

        // The permission change is looked up by serial, and an unknown serial is refused with 404.
        ok(post("/intraoral/updateContractLimit", "{\"sn\":\"" + sn + "\",\"isPermissionUse\":false}"));
        devices = ok(post("/intraoral/deviceList", page));
        assertFalse(devices.toJavaList(JSONObject.class).stream().filter(d -> sn.equals(d.getString("sn"))).findFirst().orElseThrow()
                .getBooleanValue("isPermissionUse"));
        assertEquals(404, post("/intraoral/updateContractLimit", "{\"sn\":\"no-such-scanner\",\"isPermissionUse\":false}").getIntValue("code"));

        // Unbinding is done by the mcuId read from the device list, not by the serial. The serial
        // no longer appears afterwards.
        assertEquals(Boolean.TRUE, ok(get("/intraoral/unBind?mcuid={id}", device.getString("mcuId"))));
        devices = ok(post("/intraoral/deviceList", page));
        assertTrue(devices.toJavaList(JSONObject.class).stream().noneMatch(d -> sn.equals(d.getString("sn"))));
    }
}
