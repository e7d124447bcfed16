/*
 * Tests the scheduled cloud backup of orders. Each test signs the station in to a cloud account
 * through the up3d endpoints, marks seeded orders pending and switches backup on or off through
 * the admin endpoints. It then watches the order's backupStatus, the service's backupErrorCode and
 * what the cloud disk records for the order. Status 1 is the pending state that backupChange sets,
 * and 2 is the state after a successful send. The reachability probe fails or succeeds depending
 * on whether openNetCheckHost has started a local TLS listener. Because BackupService is a shared
 * Spring bean, its delay and error fields are reset after each test, along with switching off and
 * signing out.
 */
package com.prinono.dentalstation;

import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.prinono.dentalstation.entity.dto.BackupDto;
import com.prinono.dentalstation.entity.dto.BackupModelDto;
import com.prinono.dentalstation.entity.entity.mongo.Order;
import com.prinono.dentalstation.entity.entity.mongo.OrderModel;
import com.prinono.dentalstation.service.BackupService;
import com.prinono.dentalstation.service.rpc.RpcCloudDiskService;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Map;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 13: cloud backup. The station signs in to the cloud stand-in, the switch goes on and BackupSchedule (every 3 s)
 * sends each pending order's files to the cloud disk's bucket through the STS route and records the order there.
 * The backup first probes a fixed https host; the shared stand-in serves http only, so the test opens a TLS listener
 * of its own on that host's address when it wants the probe to succeed.
 */
class BackupTest extends StoredDataTest {

    /**
     * Bucket that cloud copies are written to; it is read separately from the station's own
     * bucket.
     */
    private static final String CLOUD_BUCKET = "cloud-disk";

    @Autowired
    RpcCloudDiskService cloudDisk;
    @Autowired
    BackupService backupService;

    /**
     * Listener opened by openNetCheckHost; it stays null when a test never opens it, which the
     * after-each hook checks.
     */
    private HttpsServer https;

    @AfterEach
    void switchOffAndSignOut() throws Exception {
        String token = adminToken();
        data(token, getAs(token, "/backup/backupOff"));
        if (https != null) {
            https.stop(0);
        }
        // Cleared by reflection so that a delay or error code left by one test cannot hold back or
        // mislead the next.
        ReflectionTestUtils.setField(backupService, "backupDelayTimeStart", null);
        ReflectionTestUtils.setField(backupService, "backupErrorCode", null);
        mvc.perform(post("/up3d/logout", ""));
    }

    /**
     * Builds a JSON POST without a station token, for the up3d account calls.
     */
    private static org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder post(String url, String json) {
        return org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post(url).contentType("application/json").content(json);
    }

    private void cloudSignIn() throws Exception {
        // A fresh nanoTime account on each call, so registration never meets an existing user.
        String account = "lab" + System.nanoTime() + "@example.org";
        mvc.perform(post("/up3d/sendVerifyCode", "{\"account\":\"" + account + "\"}"));
        JSONArray outbox = JSON.parseObject(HttpUtil.get("http://dev.remote-platform.example/standin/outbox")).getJSONArray("data");
        // Takes the last outbox message sent to this account; orElseThrow fails the test if no
        // message arrived.
        String text = outbox.toJavaList(JSONObject.class).stream().filter(m -> account.equals(m.getString("to"))).reduce((x, y) -> y).orElseThrow().getString("text");
        // Keeps the six-digit verification code that follows the leading non-digit text.
        String code = text.replaceAll("\\D*(\\d{6}).*", "$1");
        mvc.perform(post("/up3d/register", "{\"account\":\"" + account + "\",\"code\":\"" + code + "\",\"password\":\"pw-1\"}"));
        JSONObject user = data(null, post("/up3d/login", "{\"account\":\"" + account + "\",\"password\":\"pw-1\"}"));
        assertEquals(200, user.getIntValue("code"), user.toJSONString());
    }

    /** A TLS listener on the address the fixed net-check host resolves to (the JVM's hosts file). */
    private void openNetCheckHost() throws Exception {
        // The key store is generated once under target and reused by later runs; keytool is taken
        // from the running JDK.
        File store = new File(BASEDIR, "target/netcheck.p12");
        if (!store.exists()) {
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", store.getAbsolutePath(), "-storetype", "PKCS12",
                    "-storepass", "changeit", "-keyalg", "RSA", "-alias", "s", "-dname", "CN=api.cloud-service.example", "-validity", "2")
                    .inheritIO().start().waitFor();
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // Binds port 443 on the address given by the cloud.bind system property; every path
        // answers 200 with no body (length -1), which is all the probe needs.
        https = HttpsServer.create(new InetSocketAddress(System.getProperty("cloud.bind"), 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", x -> {
            x.sendResponseHeaders(200, -1);
            x.close();
        });
        https.start();
    }

    private Order pendingOrder(String prefix) throws Exception {
        // backupChange marks the freshly seeded order for backup, giving it status 1.
        Order order = seedOrder(prefix + System.nanoTime());
        orderService.backupChange(order.getId());
        return order;
    }

    private int backupStatus(Order order) {
        return orderService.getById(order.getId()).getBackupStatus();
    }

    private void awaitStatus(Order order, int status) throws InterruptedException {
        // The check is repeated as an assertion so that a wait which ran out fails with the
        // expected and actual status.
        await(() -> backupStatus(order) == status);
        assertEquals(status, backupStatus(order));
    }

    private Map<String, BackupModelDto> onCloud(Order order) {
        BackupDto backup = cloudDisk.getBackupOrder(order.getOrderNum()).getData();
        // Keys the cloud record's models by file name; Collectors.toMap throws
        // IllegalStateException if two models share a name.
        return backup.getModelList().stream().collect(Collectors.toMap(BackupModelDto::getName, m -> m));
    }

    @Test
    void switchedOnBackupSendsTheOrderFilesToTheCloudDisk() throws Exception {
        String token = adminToken();
        cloudSignIn();
        Order order = pendingOrder("BAK");
        assertEquals(200, data(token, getAs(token, "/backup/backupOn")).getIntValue("code"));
        JSONObject info = data(token, getAs(token, "/backup/backupInfo")).getJSONObject("data");
        assertTrue(info.getBooleanValue("backupSwitch"));
        // Expects 10 GiB of total storage, that is 10 × 1024³ = 10737418240 bytes, sent as a
        // string.
        assertEquals(String.valueOf(10L * 1024 * 1024 * 1024), info.getString("totalStorage"));
        JSONArray packages = data(token, getAs(token, "/backup/getPackageList")).getJSONArray("data");
        assertFalse(packages.isEmpty());
        assertNotNull(packages.getJSONObject(0).getString("name"));

        // the fixed https host does not answer: no internet, the order stays pending
        await(() -> Integer.valueOf(1040).equals(backupInfo(token).getInteger("backupErrorCode")));
        assertEquals(1040, backupInfo(token).getIntValue("backupErrorCode"));
        assertEquals(1, backupStatus(order));

        openNetCheckHost();
        awaitStatus(order, 2);
        BackupModelDto crown = onCloud(order).get("crown11.stl");
        assertTrue(crown.getPath().startsWith("backup/" + order.getOrderNum() + "/"));
        // The cloud copy's content is compared with the source CAD model's key, which the seeded
        // file is expected to hold.
        assertEquals(orderModelService.getCadModel(order.getId()).getFirst().getPath(), read(CLOUD_BUCKET, crown.getPath()));
        assertNotNull(backupInfo(token).get("lastBackupTime"));

        // a changed order sends only the file the cloud does not have yet
        OrderModel scan = new OrderModel();
        scan.setOrderId(order.getId());
        scan.setType(1);
        scan.setName("scan.stl");
        scan.setSize(10L);
        scan.setPath(order.getId() + "/scan/" + System.nanoTime() + "/scan.stl");
        put(scan.getPath(), "scan bytes");
        orderModelService.save(scan);
        // Marking the order pending again after adding a scan starts a second backup of the same
        // order.
        orderService.backupChange(order.getId());
        awaitStatus(order, 2);
        Map<String, BackupModelDto> models = onCloud(order);
        // The crown keeps its first cloud path, showing it was not sent again; only scan.stl is
        // new.
        assertEquals(crown.getPath(), models.get("crown11.stl").getPath());
        assertEquals("scan bytes", read(CLOUD_BUCKET, models.get("scan.stl").getPath()));
    }

    @Test
    void fullCloudDiskHoldsTheOrderBackAndSendsNothing() throws Exception {
        String token = adminToken();
        cloudSignIn();
        openNetCheckHost();
        Order order = pendingOrder("FULL");
        // 20L << 30 is 20 GiB per model, twice the 10 GiB total, so the space check fails before
        // any upload.
        orderModelService.lambdaUpdate().set(OrderModel::getSize, 20L << 30).eq(OrderModel::getOrderId, order.getId()).update();
        data(token, getAs(token, "/backup/backupOn"));
        await(() -> Integer.valueOf(1042).equals(backupInfo(token).getInteger("backupErrorCode")));
        assertEquals(1042, backupInfo(token).getIntValue("backupErrorCode"));
        assertEquals(1, backupStatus(order));
        // No order record reaches the cloud, and backupDelay reports true after the full-disk
        // error.
        assertNull(cloudDisk.getBackupOrder(order.getOrderNum()).getData());
        assertEquals(Boolean.TRUE, ReflectionTestUtils.invokeMethod(backupService, "backupDelay"));
    }

    @Test
    void backupWaitsWhileSwitchedOffOrSignedOut() throws Exception {
        String token = adminToken();
        openNetCheckHost();
        Order order = pendingOrder("OFF");
        data(token, getAs(token, "/backup/backupOn"));
        // 3.5 s is longer than one 3 s schedule period, so at least one run has had its chance;
        // while signed out, the order must still be pending.
        Thread.sleep(3500);
        assertEquals(1, backupStatus(order));
        cloudSignIn();
        // Signed in but switched off, the order must still wait.
        data(token, getAs(token, "/backup/backupOff"));
        Thread.sleep(3500);
        assertEquals(1, backupStatus(order));
        assertFalse(backupInfo(token).getBooleanValue("backupSwitch"));
    }

    /**
     * Wraps checked exceptions as unchecked so the call can be used inside await conditions.
     */
    private JSONObject backupInfo(String token) {
        try {
            return data(token, getAs(token, "/backup/backupInfo")).getJSONObject("data");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
