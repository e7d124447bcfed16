/*
 * Checks that status reported by the CAM and AI-design programs reaches the staff pages. Before
 * each test a websocket session is opened as a staff page, and every text message it receives is
 * parsed into a queue. The tests then call the station's endpoints without a token, as the
 * programs do. next waits on the queue for the expected message type. The AI test also reloads the
 * OrderCad to check what was stored.
 */
package com.prinono.dentalstation;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.prinono.dentalstation.entity.entity.mongo.OrderCad;
import com.prinono.dentalstation.service.OrderCadService;

import java.net.URI;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.handler.TextWebSocketHandler;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Job 5: status the CAM and AI-design programs report is relayed to the staff pages over the websocket. */
class StatusRelayTest extends StationTest {

    @LocalServerPort
    int port;

    @Autowired
    OrderCadService orderCads;

    /**
     * Filled on the websocket client's thread and drained on the test thread, hence a blocking
     * queue.
     */
    final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
    WebSocketSession page;
    StrategyClient cam;

    @BeforeEach
    void openStaffPage() throws Exception {
        // Each session connects on its own random path; the handshake may take up to 10 seconds.
        page = new StandardWebSocketClient().doHandshake(new TextWebSocketHandler() {
            @Override
            protected void handleTextMessage(WebSocketSession session, TextMessage message) {
                received.add(JSON.parseObject(message.getPayload()));
            }
        }, null, URI.create("ws://127.0.0.1:" + port + "/ws/message/relay-" + UUID.randomUUID())).get(10, TimeUnit.SECONDS);
        // An empty token, since the programs call these endpoints without logging in.
        cam = new StrategyClient(mvc, "");
    }

    @AfterEach
    void close() throws Exception {
        page.close();
    }

    /** The next message of the type, skipping others (connection counts). */
    JSONObject next(String type) throws Exception {
        // Each poll waits up to 10 seconds. Messages of other types are thrown away, so a message
        // skipped here cannot be read later, and the loop fails after 10 seconds with nothing new.
        for (JSONObject m = received.poll(10, TimeUnit.SECONDS); m != null; m = received.poll(10, TimeUnit.SECONDS)) {
            if (type.equals(m.getString("type"))) {
                return m.getJSONObject("body");
            }
        }
        throw new AssertionError("no " + type + " message");
    }

    @Test
    void ncProgressOfAnAutomaticJobReachesTheStaffPage() throws Exception {
        JSONObject req = new JSONObject();
        // The order id is never saved; this endpoint is checked only for relaying.
        req.put("orderId", "auto-17");
        req.put("progress", 60);
        assertEquals(200, cam.post("/cloudServer/cloud/cam/getAutoCamNcProgress", req).getIntValue("code"));
        JSONObject body = next("auto_cam_nc_progress");
        assertEquals("auto-17", body.getString("orderId"));
        assertEquals(60, body.getIntValue("progress"));
    }

    @Test
    void aiDesignProgressAndErrorsAreStoredWithTheOrderAndRelayed() throws Exception {
        OrderCad cad = new OrderCad();
        cad.setOrderId("ai-" + UUID.randomUUID());
        // Saved first, so that the push can find the order and getById can reload it by its
        // generated id.
        orderCads.save(cad);

        // The reply's data echoes the status; the same value must then appear as
        // aiCadProgressStatus.
        assertEquals(3, cam.get("/cloudServer/cloud/aiCad/pushAiCrownStatus?orderId=" + cad.getOrderId() + "&status=3").getIntValue("data"));
        JSONObject status = next("ai_crown_status");
        assertEquals(cad.getOrderId(), status.getString("orderId"));
        assertEquals(3, status.getIntValue("status"));
        assertEquals(3, orderCads.getById(cad.getId()).getAiCadProgressStatus());

        assertEquals(7, cam.get("/cloudServer/cloud/aiCad/pushErrorMsg?orderId=" + cad.getOrderId() + "&status=7").getIntValue("data"));
        assertEquals(7, next("ai_crown_error_msg").getIntValue("status"));
        // Reloaded so the check sees what the error push stored, not the object held in memory.
        OrderCad failed = orderCads.getById(cad.getId());
        assertEquals(4, failed.getAiCadStatus());
        assertEquals(7, failed.getAiCadErrStatus());

    }
}
