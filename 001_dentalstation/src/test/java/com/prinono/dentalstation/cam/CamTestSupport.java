/*
 * Shared base of the CAM tests. Every request goes through MockMvc with the current administrator
 * token and an English Accept-Language header, and ok() unwraps the data of answers whose code is
 * 200 and fails the test otherwise. The fixture helpers build on one another in a fixed order:
 * machine() syncs the C420 template once from a legacy program folder, and that folder first
 * starts the https relay. blank() needs machine(), and camOnBlank() needs a blank. Ids the API
 * does not hand back are read straight from MongoDB by batch, name or camId, so those keys must be
 * unique per test. The machine ids and the relay live in static fields shared by all tests of a
 * class, and the relay is stopped after them.
 */
package com.prinono.dentalstation.cam;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.prinono.dentalstation.StationTest;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Helpers of the CAM tests: calls as the logged-in administrator, a legacy CAM program folder, the milling machine
 * template (C420 with its disc jig, added from the cloud stand-in's strategy library the way the client adds it) and
 * websocket listeners. The strategy files come from the fixed https download host, which the shared stand-in serves
 * over http only; a small https relay on the stand-in's address and port 443 forwards them.
 */
abstract class CamTestSupport extends StationTest {

    /**
     * Read directly for ids and documents the answers do not return.
     */
    @Autowired
    protected MongoTemplate mongo;

    /**
     * The real server's port, used only by websocket connections; HTTP calls go through MockMvc.
     */
    @LocalServerPort
    protected int port;

    /**
     * Administrator token, renewed before each test by login().
     */
    protected String token;

    /**
     * {strategyMachineId, jigId} of the C420; null until machine() finds one.
     */
    private static int[] machine;

    @BeforeEach
    void login() throws Exception {
        token = adminToken();
    }

    protected JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
        // The whole body is parsed as one JSON object, so this suits only endpoints answering with
        // the code and data envelope.
        return JSON.parseObject(mvc.perform(request.header("Accept-Language", "en")).andReturn().getResponse().getContentAsString());
    }

    protected JSONObject post(String url, String json) throws Exception {
        return call(postAs(token, url, json));
    }

    protected JSONObject get(String url) throws Exception {
        return call(getAs(token, url));
    }

    /** The data of a successful answer. */
    protected <T> T ok(JSONObject answer) {
        // The failure message carries the whole answer, so a wrong code shows the station's reply.
        assertEquals(200, answer.getIntValue("code"), answer.toJSONString());
        // The cast is unchecked: the caller picks T, as in this.<JSONArray>ok(...), and a wrong
        // pick fails with ClassCastException where the value is used.
        @SuppressWarnings("unchecked") T data = (T) answer.get("data");
        return data;
    }

    protected boolean flag(JSONObject answer) {
        // Unboxing null data here throws NullPointerException.
        return this.<Boolean>ok(answer);
    }

    protected static String q(String s) {
        // Lets JSON be written inside Java strings without escapes; any apostrophe in a value
        // turns into a quote as well.
        return s.replace('\'', '"');
    }

    /** Saves CAD models into the CAM pool as the client does; each spec is name, userMaterialId, colour, height[, material]. */
    protected List<String> cadModels(String... specs) throws Exception {
        // Each spec is split on commas. For example, "j4-a,1,B1,10" gives j4-a.stl at
        // cad/j4-a.stl, user material "1", colour B1, height 10, and Zirconia since there is no
        // fifth field. Names therefore cannot hold commas.
        StringBuilder body = new StringBuilder("[");
        for (String spec : specs) {
            String[] p = spec.split(",");
            // A comma goes before every object but the first, since the builder holds only "["
            // until then.
            body.append(body.length() > 1 ? "," : "").append(q("{'name':'" + p[0] + ".stl','path':'cad/" + p[0] + ".stl','tooth':'11,12','materialName':'" + (p.length > 4 ? p[4] : "Zirconia") + "',"
                    + "'userMaterialId':'" + p[1] + "','colorName':'" + p[2] + "','cadModelHeight':" + p[3] + ",'camStyleType':'1','originalArea':40,'originalPerimeter':25,'md5':'md5-" + p[0] + "'}"));
        }
        JSONArray ids = ok(post("/cam/saveCadModel", body + "]"));
        // The ids come back in the answer's order.
        return ids.toJavaList(String.class);
    }

    /** The C420 machine and its disc jig: {strategyMachineId, jigId}. */
    protected int[] machine() throws Exception {
        // The class lock makes concurrent callers wait for one sync instead of running it twice.
        synchronized (CamTestSupport.class) {
            if (machine == null) {
                Path soft = legacyFolder();
                // The legacy folder is sent as the program's Path and its ws subfolder as the
                // workspace.
                ok(post("/syncCam/syncCamMachineTemplate", q("{'registrList':[{'key':'Path','value':'" + soft + "/'}],'workspace':'" + soft + "/ws'}")));
                JSONArray machines = ok(get("/strategy/getList"));
                for (JSONObject m : machines.toJavaList(JSONObject.class)) {
                    // The loop does not stop at a match, so with several C420 machines listed the
                    // last one is kept. With none, the field stays null and the next call syncs
                    // again.
                    if ("C420".equals(m.getString("type"))) {
                        machine = new int[]{m.getIntValue("id"), m.getJSONArray("jigIds").getIntValue(0)};
                    }
                }
            }
            return machine;
        }
    }

    /** A legacy CAM program folder whose machine configuration names template 14 (C420 with the C420-G jig). */
    protected static Path legacyFolder() throws Exception {
        // Started before the sync, which fetches strategy files from the https download host.
        httpsRelay();
        // A new temporary folder on every call.
        Path soft = Files.createTempDirectory("legacy-cam");
        Files.createDirectories(soft.resolve("MConfig"));
        Files.writeString(soft.resolve("MConfig/MConfig.xml"), "<Config><MACHINE_NODE><NODE><MachineTemplate ID=\"14\"/></NODE></MACHINE_NODE></Config>");
        return soft;
    }

    /** A stocked round blank of the C420 disc jig, and its id. */
    protected String blank(String batch, String userMaterialId, int colorId, int height) throws Exception {
        int[] m = machine();
        // One round blank (shapeType 1, diameter 98) on the C420 machine and jig.
        ok(post("/blank/save", q("{'count':1,'batch':'" + batch + "','shapeType':1,'userMaterialId':'" + userMaterialId + "','colorId':" + colorId
                + ",'height':" + height + ",'diameter':98,'strategyMachineId':" + m[0] + ",'jigId':" + m[1] + "}")));
        // The id is found by batch, so a batch reused across tests could return another test's
        // blank.
        return String.valueOf(mongo.getCollection("blank").find(new org.bson.Document("batch", batch)).first().get("_id"));
    }

    /** A CAM order made on a stocked blank, the way the client fills it from the blank. */
    protected String camOnBlank(String blankId) throws Exception {
        // The request prefilled from the blank is passed to addCam unchanged; addCam's data is the
        // new order id.
        JSONObject req = ok(get("/cam/getAddCamReq?blankId=" + blankId));
        return ok(post("/cam/addCam", req.toJSONString()));
    }

    @Autowired
    private com.prinono.dentalstation.service.EquipmentService equipmentService;

    /** A C420 mill known to the station (the CNC side registers machines; here it is stored as registered). */
    protected String equipment(String name, String serial, String cncMark) throws Exception {
        org.bson.Document c420 = new org.bson.Document("machineType", "C420");
        // the station takes its machine catalogue from the cloud every 10 s
        await(() -> mongo.getCollection("onlineSysEquipment").countDocuments(c420) > 0);
        org.bson.Document sys = mongo.getCollection("onlineSysEquipment").find(c420).first();
        com.prinono.dentalstation.entity.entity.mongo.Equipment e = new com.prinono.dentalstation.entity.entity.mongo.Equipment();
        e.setName(name);
        e.setSerial(serial);
        e.setCncMark(cncMark);
        e.setMachineType("C420");
        e.setModel("C420");
        e.setSubModel("C420");
        // Links the mill to its catalogue entry; the record is online and not deleted.
        e.setSysId(sys.getInteger("_id"));
        e.setOnlineStatus(1);
        e.setIsDelete(false);
        equipmentService.save(e);
        // The id is read from the entity after the service has saved it.
        return e.getId();
    }

    protected long colorId(String name) {
        return ((Number) mongo.getCollection("color").find(new org.bson.Document("name", name)).first().get("_id")).longValue();
    }

    @org.springframework.beans.factory.annotation.Value("${minio.endpoint}")
    protected String s3;

    /**
     * The CAM program's NC upload: it asks for an upload task, puts the file into the object store at the key handed
     * out and calls back. Returns the id of the NC file the station recorded.
     */
    protected String uploadNc(String camId, String modelId, String name, String orderAutoCamId) throws Exception {
        // One file of type 0 in batch 1 for a single model on collet 1; orderAutoCamId is added
        // only when given.
        JSONArray tasks = ok(post("/task/getFileTask", q("{'taskType':'camUpload','camOrderId':'" + camId + "'" + (orderAutoCamId == null ? "" : ",'orderAutoCamId':'" + orderAutoCamId + "'")
                + ",'uploadFiles':[{'files':[{'fileType':0,'fileName':'" + name + "','filePath':'/tmp/ws/" + name + "','batchId':1,'modelId':['" + modelId
                + "'],'modelInfoList':[{'modelId':'" + modelId + "','colletId':1}]}]}]}")));
        JSONObject upload = tasks.getJSONObject(0);
        // The body "G0 X0 Y0\n" is 9 bytes (2+1+2+1+2+1), the fileSize the callback reports.
        java.net.http.HttpResponse<String> put = java.net.http.HttpClient.newHttpClient().send(java.net.http.HttpRequest.newBuilder(
                URI.create(s3 + "/" + upload.getString("bucket") + "/" + upload.getString("ossPath"))).PUT(java.net.http.HttpRequest.BodyPublishers.ofString("G0 X0 Y0\n")).build(),
                java.net.http.HttpResponse.BodyHandlers.ofString());
        assertEquals(200, put.statusCode(), put.body());
        // The task's callbackData is echoed as callbackId so the station records the upload.
        ok(post("/task/callBack", q("{'callbackId':'" + upload.getString("callbackData") + "','fileSize':9}")));
        // The NC id is found by order and file name.
        return String.valueOf(mongo.getCollection("orderCamNcFile").find(new org.bson.Document("camId", camId).append("name", name)).first().get("_id"));
    }

    /** Opens a websocket to the station and collects the text messages it receives. */
    protected Session listen(String path, List<String> into) throws Exception {
        // Connects to the real server, not MockMvc; messages arrive on websocket threads, so into
        // should come from messages().
        return ContainerProvider.getWebSocketContainer().connectToServer(new Endpoint() {
            @Override
            public void onOpen(Session session, EndpointConfig config) {
                // Registered on open, so only messages after the connection are collected.
                session.addMessageHandler(String.class, (MessageHandler.Whole<String>) into::add);
            }
        }, ClientEndpointConfig.Builder.create().build(), URI.create("ws://127.0.0.1:" + port + path));
    }

    protected static List<String> messages() {
        // Copy-on-write, so the test thread can read while websocket threads append.
        return new CopyOnWriteArrayList<>();
    }

    protected static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls up to 100 times every 100 ms, about 10 s, and returns quietly when time runs out;
        // later assertions then fail instead.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
    }

    private static HttpsServer relay;

    /** The relay goes with its class: other tests expect the https hosts silent or open their own listener there. */
    @AfterAll
    static synchronized void stopRelay() {
        // Stopped at once; clearing the field lets a later class start its own relay.
        if (relay != null) {
            relay.stop(0);
            relay = null;
        }
    }

    private static synchronized void httpsRelay() throws Exception {
        // One relay per class run; later calls reuse it.
        if (relay != null) {
            return;
        }
        // The address of the http server the relay forwards to, which the relay also binds on port
        // 443.
        String ip = System.getProperty("cloud.bind");
        File keystore = new File(Files.createTempDirectory("tls").toFile(), "relay.p12");
        // Creates a self-signed RSA key pair in a new temporary keystore; waitFor lets the tool
        // finish before the file is loaded.
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "relay", "-keyalg", "RSA", "-dname", "CN=relay",
                "-keystore", keystore.getPath(), "-storetype", "PKCS12", "-storepass", "changeit").start().waitFor();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Only key managers are given, as the relay only serves TLS.
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(ip, 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            // Only the request URI is forwarded; the connection makes its default GET without the
            // client's headers or body.
            HttpURLConnection c = (HttpURLConnection) new URL("http://" + ip + exchange.getRequestURI()).openConnection();
            // Codes of 400 or more come from the error stream, which may be null; a null stream
            // gives an empty body.
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            byte[] body = in == null ? new byte[0] : in.readAllBytes();
            // With an empty body, the length 0 makes the server use chunked encoding, and nothing
            // is written.
            exchange.sendResponseHeaders(c.getResponseCode(), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Set only once the server has started, so a failed start leaves it null and a later call
        // tries again.
        relay = server;
    }
}
