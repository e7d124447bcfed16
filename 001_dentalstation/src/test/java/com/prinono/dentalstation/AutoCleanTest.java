/*
 * Tests the scheduled clean-up of CAD model records and their stored files. Each test picks a temp
 * workspace and sets the clean-up config through the admin endpoints. It then seeds bare model
 * records with a chosen type, creation time and camStatus. It calls the private autoClean method
 * directly through reflection and checks the soft-delete flags, the bucket objects and the
 * workspace files. The after-each hook turns cleaning off and drops every seeded record.
 */
package com.prinono.dentalstation;

import com.alibaba.fastjson.JSONObject;
import com.prinono.dentalstation.entity.entity.mongo.OrderModel;
import com.prinono.dentalstation.frame.schedule.AutoCleanSchedule;
import com.prinono.dentalstation.service.ServerDynamicConfigService;
import com.prinono.dentalstation.util.DateUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 14: the hourly auto-clean of milled CAD models older than the set number of days. */
class AutoCleanTest extends StoredDataTest {

    @Autowired
    AutoCleanSchedule schedule;
    @Autowired
    ServerDynamicConfigService serverDynamicConfigService;

    /**
     * Temp directory sent as the config's workspace; each test sets it before configure, and the
     * after-each hook reuses the last value.
     */
    private String workspace;

    /**
     * Reads the current config and changes only the switch, the day count and the workspace, so
     * every other setting is posted back unchanged; fails unless the update answers code 200.
     */
    private void configure(String token, boolean on, int days) throws Exception {
        JSONObject config = data(token, getAs(token, "/common/getAutoCleanConfig")).getJSONObject("data");
        config.put("isStart", on);
        config.put("cadModelDay", days);
        config.put("workspace", workspace);
        assertEquals(200, data(token, postAs(token, "/common/updateAutoCleanConfig", config.toJSONString())).getIntValue("code"));
    }

    @AfterEach
    void switchOff() throws Exception {
        configure(adminToken(), false, 30);
        // these bare models have no material: the CAM model pool of other tests must not see them
        orderModelService.lambdaUpdate().eq(OrderModel::getOrderId, "clean-test").remove();
    }

    /**
     * Seeds a record under the shared order id with a unique nanoTime path and stores a small
     * object holding "crown" at that path, so the clean-up has both a record and a file to remove.
     */
    private OrderModel cad(int type, long created, int camStatus) throws Exception {
        OrderModel m = new OrderModel();
        m.setOrderId("clean-test");
        m.setType(type);
        m.setCamStatus(camStatus);
        m.setGmtCreate(created);
        m.setPath("clean/" + System.nanoTime() + "/crown.stl");
        put(m.getPath(), "crown");
        orderModelService.save(m);
        return m;
    }

    /**
     * Reads the soft-delete flag: a cleaned model stays in the store with isDelete set instead of
     * disappearing.
     */
    private boolean deleted(OrderModel m) {
        return orderModelService.getById(m.getId()).getIsDelete();
    }

    @Test
    void scheduleRemovesMilledCadModelsFromTheStartOfTheCutOffDay() throws Exception {
        String token = adminToken();
        workspace = Files.createTempDirectory("ws").toString();
        configure(token, true, 7);
        // A model created at exactly this instant counts as old: the assertions expect removal at
        // cutOff and keeping at cutOff + 1, so the boundary is inclusive.
        long cutOff = DateUtil.NumberOfDaysStartUnixTime(7);
        OrderModel old = cad(3, cutOff, 2);
        OrderModel older = cad(3, cutOff - 86400, 2);
        OrderModel newer = cad(3, cutOff + 1, 2);
        // Only type 3 records with camStatus 2 are expected to go; this camStatus 0 record and the
        // type 1 record below are just as old but must stay.
        OrderModel notMilled = cad(3, cutOff - 86400, 0);
        OrderModel scan = cad(1, cutOff - 86400, 2);
        // The workspace folder and zip under the server id's CamModel directory are named by the
        // model id, and the clean-up must remove both for the old model.
        File camModels = new File(workspace + "/" + serverDynamicConfigService.getServerId() + "/GlobalData/CamModel/");
        File folder = new File(camModels, old.getId());
        File zip = new File(camModels, old.getId() + ".zip");
        assertTrue(folder.mkdirs() && zip.createNewFile());

        // Called directly so the run does not depend on the hourly timer.
        ReflectionTestUtils.invokeMethod(schedule, "autoClean");

        assertTrue(deleted(old) && deleted(older));
        assertFalse(deleted(newer) || deleted(notMilled) || deleted(scan));
        // Object removal may finish after autoClean returns, so the bucket is polled until both
        // reads come back empty.
        await(() -> {
            try {
                return read(old.getPath()) == null && read(older.getPath()) == null;
            } catch (Exception e) {
                return false; // S3Proxy may answer 500 for an object deleted while it is read
            }
        });
        assertNull(read(old.getPath()));
        assertEquals("crown", read(newer.getPath()));
        assertFalse(folder.exists() || zip.exists());
    }

    @Test
    void switchedOffOrZeroDaysCleansNothing() throws Exception {
        String token = adminToken();
        workspace = Files.createTempDirectory("ws").toString();
        // Forty days old, far past the seven-day limit, so only the off switch and then the
        // zero-day setting keep it from being removed.
        OrderModel old = cad(3, DateUtil.NumberOfDaysStartUnixTime(40), 2);
        configure(token, false, 7);
        ReflectionTestUtils.invokeMethod(schedule, "autoClean");
        configure(token, true, 0);
        ReflectionTestUtils.invokeMethod(schedule, "autoClean");
        assertFalse(deleted(old));
        assertEquals("crown", read(old.getPath()));
    }
}
