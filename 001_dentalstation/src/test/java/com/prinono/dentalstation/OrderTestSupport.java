/*
 * Base class for the order and scanner tests. Every request runs through MockMvc with an
 * administrator token that is fetched once and then held in a static field, and each reply is
 * parsed into a JSON envelope whose code and data fields the tests read. Builders produce
 * save-order bodies and create orders. scanned() plays the desktop client's side of an upload
 * against MinIO, in the order task, upload, callback. cadModel writes a designed model directly.
 * Staff opens a real websocket to the running server and queues what arrives.
 */
package com.prinono.dentalstation;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URI;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import com.prinono.dentalstation.entity.entity.mongo.OrderModel;
import com.prinono.dentalstation.frame.config.MinioConfig;
import com.prinono.dentalstation.service.OrderModelService;

import io.minio.MinioClient;
import io.minio.PutObjectArgs;

import java.io.ByteArrayInputStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** Order helpers shared by the order and scanner tests: a staff token, new orders, JSON replies, the staff websocket. */
abstract class OrderTestSupport extends StationTest {

    /**
     * The real server port; HTTP calls go through MockMvc, so it is needed only for the websocket
     * URL.
     */
    @LocalServerPort
    int port;

    /**
     * Static, so the token lives beyond a single test instance and is reused by every test in the
     * JVM that extends this class.
     */
    private static String token;

    @Autowired
    MinioConfig minio;

    @Autowired
    OrderModelService orderModels;

    /**
     * Fetched on the first call only; each later call returns the cached value.
     */
    String token() throws Exception {
        if (token == null) {
            token = adminToken();
        }
        return token;
    }

    /** Runs the request as the administrator and returns the reply envelope. */
    JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
        return as(token(), request);
    }

    JSONObject as(String staffToken, MockHttpServletRequestBuilder request) throws Exception {
        // The body is decoded explicitly as UTF-8 so non-ASCII text in replies survives, and it
        // must be JSON because it is parsed as an object.
        return JSON.parseObject(mvc.perform(request.header("token", staffToken)).andReturn().getResponse().getContentAsString(java.nio.charset.StandardCharsets.UTF_8));
    }

    /**
     * The vars fill URI template placeholders such as {id} in order.
     */
    JSONObject get(String url, Object... vars) throws Exception {
        return call(org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get(url, vars));
    }

    JSONObject post(String url, Object body) throws Exception {
        return call(org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post(url)
                .contentType("application/json").content(body instanceof String ? (String) body : JSON.toJSONString(body)));
    }

    JSONObject delete(String url, Object body) throws Exception {
        return call(org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete(url)
                .contentType("application/json").content(body == null ? "" : JSON.toJSONString(body)));
    }

    static String unique(String prefix) {
        // Keeps the first eight characters of a random UUID, so unique("W") gives "W-" followed by
        // eight hex characters; this is short enough to read but can in principle repeat.
        return prefix + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    /** Body of /order/saveOrder for a repair order started at the scan step, one full crown per tooth. */
    static JSONObject orderBody(String labOrderNum, String customer, String... teeth) {
        // Builds one unit per tooth with styleType 2 and Zirconia; no teeth gives an empty unit
        // list.
        JSONArray units = new JSONArray();
        for (String tooth : teeth) {
            units.add(JSONObject.parseObject("{\"tooth\":\"" + tooth + "\",\"styleType\":2,\"materialName\":\"Zirconia\"}"));
        }
        JSONObject body = new JSONObject();
        body.put("labOrderNum", labOrderNum);
        body.put("customerName", customer);
        // The patient name is derived from the lab number, so it is as unique as the lab number
        // is.
        body.put("patientName", "Patient " + labOrderNum);
        body.put("orderType", 0);
        body.put("createTech", "scan");
        body.put("deliverTime", 1735689600L);
        body.put("isUrgent", false);
        body.put("styleUnitList", units);
        return body;
    }

    /**
     * Uses the fixed customer "Smile Clinic" and turns any reply code other than 200 into a test
     * failure that carries the whole reply.
     */
    String newOrder(String labOrderNum, String... teeth) throws Exception {
        JSONObject r = post("/order/saveOrder", orderBody(labOrderNum, "Smile Clinic", teeth));
        if (r.getIntValue("code") != 200) {
            throw new AssertionError(r.toJSONString());
        }
        return r.getString("data");
    }

    JSONObject detail(String orderId) throws Exception {
        return get("/order/detail/{id}", orderId).getJSONObject("data");
    }

    /** The order as stored, deleted or not, read back through the list filtered by id. */
    JSONObject listed(String orderId, boolean deleted) throws Exception {
        // The id filter narrows the list to at most one row; size 10 only has to be at least 1.
        JSONObject body = JSONObject.parseObject("{\"current\":1,\"size\":10,\"filter\":{\"id\":\"" + orderId + "\"}}");
        JSONArray data = post(deleted ? "/order/deletedOrderList" : "/order/orderList", body).getJSONArray("data");
        // Returns null when no row matches, so callers can check that an order is absent from the
        // chosen list.
        return data.isEmpty() ? null : data.getJSONObject(0);
    }

    /** The desktop client's part of a scan: ask for the upload task, put the zip at the key handed out, call back. */
    JSONObject scanned(String orderId, byte[] zip) throws Exception {
        // nanoTime makes the folder name differ on every call, and only the first task entry in
        // data is used.
        JSONObject file = post("/task/getFileTask", "{\"taskType\":\"scanUpload\",\"orderId\":\"" + orderId + "\",\"outputPath\":\"D:/ws/out\","
                + "\"uploadFiles\":[{\"folder\":{\"folderName\":\"scan_" + System.nanoTime() + "\"}}],\"scanItem\":1}").getJSONArray("data").getJSONObject(0);
        // A fresh client is built on every call from the station's own MinIO settings.
        MinioClient client = MinioClient.builder().endpoint(minio.getEndpoint()).credentials(minio.getAccessKey(), minio.getSecretKey()).build();
        // The zip goes to the bucket and key the task handed out; its length is known, and a part
        // size of -1 lets the library choose.
        client.putObject(PutObjectArgs.builder().bucket(file.getString("bucket")).object(file.getString("ossPath"))
                .stream(new ByteArrayInputStream(zip), zip.length, -1).build());
        // The callback must come after the upload, and it reports the zip length as a string.
        post("/task/callBack", "{\"callbackId\":\"" + file.getString("callbackData") + "\",\"fileSize\":\"" + zip.length + "\"}");
        return file;
    }

    /** A designed crown as the CAD upload leaves it (that upload belongs to another job). */
    OrderModel cadModel(String orderId, String tooth) {
        // Saved straight into storage with type 3, camStatus 2 and a path under the order's
        // cadUpload folder, with gmtCreate in epoch seconds.
        OrderModel model = new OrderModel();
        model.setOrderId(orderId);
        model.setTooth(tooth);
        // the order's zirconia in the system material the other design tests use (the CAM pool reads every model's material)
        model.setMaterialName("Zirconia");
        model.setUserMaterialId("1");
        model.setType(3);
        model.setName(tooth + ".stl");
        model.setPath(orderId + "/cadUpload/" + tooth + ".stl");
        model.setGmtCreate(System.currentTimeMillis() / 1000);
        model.setCamStatus(2);
        orderModels.save(model);
        return model;
    }

    static List<String> strings(JSONArray array) {
        return array.toJavaList(String.class);
    }

    /** A staff websocket client as the desktop client opens it; messages are queued as they come. */
    final class Staff extends Endpoint implements AutoCloseable {

        /**
         * Filled on the websocket thread and read on the test thread; the blocking queue carries
         * messages between the two.
         */
        final LinkedBlockingQueue<JSONObject> messages = new LinkedBlockingQueue<>();

        private final Session session;

        Staff() throws Exception {
            String staffId = get("/staff/my").getJSONObject("data").getString("id");
            session = ContainerProvider.getWebSocketContainer().connectToServer(this,
                    javax.websocket.ClientEndpointConfig.Builder.create().build(), URI.create("ws://127.0.0.1:" + port + "/ws/message/" + staffId));
        }

        @Override
        public void onOpen(Session session, EndpointConfig config) {
            // Every text message is parsed as JSON before it is queued.
            session.addMessageHandler(String.class, (MessageHandler.Whole<String>) text -> messages.add(JSON.parseObject(text)));
        }

        /** Waits for the next message of this type and returns it. */
        JSONObject next(String type) throws InterruptedException {
            // One ten-second deadline covers the whole wait rather than each message. Messages of
            // other types are taken off the queue and dropped, and once the deadline passes poll
            // returns null, which ends the loop.
            long end = System.currentTimeMillis() + 10_000;
            for (JSONObject m; (m = messages.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
                if (type.equals(m.getString("type"))) {
                    return m;
                }
            }
            throw new AssertionError("no " + type + " message");
        }

        @Override
        public void close() throws Exception {
            // Closed by try-with-resources in the tests, so the session ends even when an
            // assertion fails.
            session.close();
        }
    }
}
