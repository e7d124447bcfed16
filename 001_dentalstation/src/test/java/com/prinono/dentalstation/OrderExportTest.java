/*
 * Tests exporting seeded orders to a peer station. A list call shows which orders the peer already
 * has and their upload status. executeExport then starts the run, and exportInfo waits until
 * orderExportInfo stops reporting isExecuting before it returns the final counts. The checks then
 * read each replaced order back through the services, along with its files, CAD model and style
 * unit, and confirm the copies point at the original content.
 */
package com.prinono.dentalstation;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.prinono.dentalstation.entity.entity.mongo.Order;
import com.prinono.dentalstation.entity.entity.mongo.OrderFile;
import com.prinono.dentalstation.entity.entity.mongo.OrderModel;
import com.prinono.dentalstation.entity.entity.mongo.OrderScanner;
import com.prinono.dentalstation.service.OrderScannerService;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.MediaType;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * Job 10: station-to-station order export. The peer station is this station itself, reached over its real port (its
 * own /dataQuery routes, no login), so the exported order replaces itself there; the files are pulled back from the
 * same MinIO under new keys.
 */
class OrderExportTest extends StoredDataTest {

    /**
     * The real port is needed because the peer address handed to the export must be reachable over
     * HTTP.
     */
    @LocalServerPort
    int port;
    @Autowired
    OrderScannerService orderScannerService;

    private JSONObject exportInfo(String token) throws Exception {
        // The lambda wraps checked exceptions in IllegalStateException because the request helpers
        // can throw them.
        await(() -> {
            try {
                return !data(token, getAs(token, "/export/orderExportInfo")).getJSONObject("data").getBooleanValue("isExecuting");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Read once more after the wait so the returned info is the settled state, and asserted
        // idle again.
        JSONObject info = data(token, getAs(token, "/export/orderExportInfo")).getJSONObject("data");
        assertFalse(info.getBooleanValue("isExecuting"));
        return info.getJSONObject("dataExportInfo");
    }

    @Test
    void twoOrdersAreExportedToThePeerWithTheirFiles() throws Exception {
        String token = adminToken();
        String peer = "127.0.0.1:" + port;
        long n = System.nanoTime();
        Order a = seedOrder("EXA" + n);
        Order b = seedOrder("EXB" + n);
        Map<String, JSONObject> listed = data(token, postAs(token, "/export/orderExportList", "{\"targetServer\":\"" + peer + "\"}"))
                .getJSONArray("data").toJavaList(JSONObject.class).stream().collect(Collectors.toMap(o -> o.getString("orderNum"), o -> o, (x, y) -> x));
        assertTrue(listed.get(a.getOrderNum()).getBooleanValue("isSync"));
        assertEquals(2, listed.get(b.getOrderNum()).getIntValue("uploadStatus"));

        JSONObject started = data(token, postAs(token, "/export/executeExport", "{\"targetServer\":\"" + peer + "\",\"orderNumList\":[\""
                + a.getOrderNum() + "\",\"" + b.getOrderNum() + "\"]}")).getJSONObject("data");
        assertEquals(2, started.getIntValue("total"));
        assertEquals("127.0.0.1", started.getString("serverIp"));
        JSONObject done = exportInfo(token);
        assertEquals(2, done.getIntValue("finishCount"));
        assertTrue(done.getJSONArray("errorOrderNums").isEmpty());
        assertFalse(done.getBooleanValue("isFailed"));

        for (Order sent : List.of(a, b)) {
            Order got = orderService.getByOrderNum(sent.getOrderNum());
            // After the export, the order with the same number has a new id, because the peer
            // replaced it.
            assertNotEquals(sent.getId(), got.getId());
            assertTrue(got.getIsSyncComplete());
            assertEquals(1, got.getBackupStatus());
            OrderFile file = orderFileService.getOrderFile(got.getId()).getFirst();
            // oldUrl is the original URL starting just after the slash before orderFile. The copy
            // stored under sync/ holds that text as its content, which proves which source object
            // it came from.
            String oldUrl = file.getUrl().substring(file.getUrl().indexOf("/orderFile/") + 1);
            assertTrue(file.getUrl().startsWith("sync/"));
            assertEquals(oldUrl, read(file.getUrl()));
            OrderModel crown = orderModelService.getCadModel(got.getId()).getFirst();
            assertTrue(crown.getPath().startsWith(got.getId() + "/cad/"));
            // The CAD model now lives under the new id, while its content still names the path
            // under the sent id.
            assertTrue(read(crown.getPath()).startsWith(sent.getId() + "/cad/"));
            assertTrue(read(crown.getCadModelScreenshots()).endsWith("crown11.png"));
            // The copied model's CAM status is reset to 0.
            assertEquals(0, crown.getCamStatus());
            assertEquals(userMaterialService.getByOne(1, "Zirconia", sent.getOrderNum(), "ST").getId(),
                    styleUnitService.getStyleUnitByOrderId(got.getId()).getFirst().getUserMaterialId());
        }
    }

    @Test
    void peerNamesOnlyTheOrdersItHasCompleted() throws Exception {
        long n = System.nanoTime();
        Order done = seedOrder("PFA" + n);
        Order half = seedOrder("PFB" + n);
        // Marks one order as not fully synced. The filter then returns only the complete order and
        // also drops the unknown NONE number.
        orderService.lambdaUpdate().set(Order::getIsSyncComplete, false).eq(Order::getId, half.getId()).update();
        // Calls the peer's filter route through MockMvc without any token.
        String body = mvc.perform(post("/dataQuery/orderNumFilter").contentType(MediaType.APPLICATION_JSON)
                .content("[\"" + done.getOrderNum() + "\",\"" + half.getOrderNum() + "\",\"NONE" + n + "\"]")).andReturn().getResponse().getContentAsString();
        assertEquals(List.of(done.getOrderNum()), JSONObject.parseObject(body).getJSONArray("data").toJavaList(String.class));

        String token = adminToken();
        JSONArray notOnPeer = data(token, postAs(token, "/export/orderExportList", "{\"targetServer\":\"127.0.0.1:" + port + "\",\"isSync\":false}"))
                .getJSONArray("data");
        assertTrue(notOnPeer.isEmpty());
        assertEquals(1026, data(token, postAs(token, "/export/orderExportList", "{\"targetServer\":\"127.0.0.1:1\"}")).getIntValue("code"));
    }

    @Test
    void ordersThatCannotGoAreReportedAndTheRestStillGo() throws Exception {
        String token = adminToken();
        long n = System.nanoTime();
        Order uploading = seedOrder("UPL" + n);
        OrderScanner scanner = new OrderScanner();
        scanner.setOrderId(uploading.getId());
        // An upload status of 1 on the scanner row is enough for the order to be reported in
        // errorOrderNums.
        scanner.setUploadStatus(1);
        orderScannerService.save(scanner);
        Order fine = seedOrder("FIN" + n);
        data(token, postAs(token, "/export/executeExport", "{\"targetServer\":\"127.0.0.1:" + port + "\",\"orderNumList\":[\"NONE" + n
                + "\",\"" + uploading.getOrderNum() + "\",\"" + fine.getOrderNum() + "\"]}"));
        JSONObject done = exportInfo(token);
        // Errors are listed in request order. The failed orders still count toward finishCount,
        // which reaches 3 of 3.
        assertEquals(List.of("NONE" + n, uploading.getOrderNum()), done.getJSONArray("errorOrderNums").toJavaList(String.class));
        assertTrue(done.getBooleanValue("isFailed"));
        assertEquals(3, done.getIntValue("finishCount"));
        // The failed order keeps its id, while the good one was replaced by the peer.
        assertEquals(uploading.getId(), orderService.getByOrderNum(uploading.getOrderNum()).getId());
        assertNotEquals(fine.getId(), orderService.getByOrderNum(fine.getOrderNum()).getId());
        // stopExport returns true even though the run has already finished.
        assertTrue(data(token, getAs(token, "/export/stopExport")).getBooleanValue("data"));
    }
}
