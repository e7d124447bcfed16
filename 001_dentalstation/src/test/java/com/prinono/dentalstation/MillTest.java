/*
 * Base class for CNC tests. Each test starts its own MillStandIn mills on loopback UDP ports,
 * connects them to the running station over its real HTTP port, and drives the station through
 * MockMvc with an admin token taken before each test. Helpers parse the station's replies with
 * fastjson and find a mill's row in the equipment list by its serial. Other helpers find queue
 * entries or NC files in millingInfo by looking through the in-process entry and the waiting ones.
 * The mills list belongs to each test instance and is stopped after every test, while the name
 * counter is static.
 */
package com.prinono.dentalstation;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.prinono.dentalstation.repository.OnlineSysEquipmentRepository;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import standin.mill.MillStandIn;

/**
 * CNC tests: stand-in mills (stubs/cnc-mill) talking to the station over loopback, each test with mills of its own.
 */
abstract class MillTest extends StationTest {

    /**
     * Static, so mill names and serials never repeat within one JVM run, even across different
     * test classes.
     */
    private static final AtomicInteger MILLS = new AtomicInteger();

    @LocalServerPort
    protected int port;

    @Autowired
    private OnlineSysEquipmentRepository onlineSysEquipmentRepository;

    protected String token;

    /**
     * Holds the mills this test instance started, so stopMills can stop every one after the test
     * and none keeps running into the next.
     */
    private final List<MillStandIn> mills = new ArrayList<>();

    @BeforeEach
    void login() throws Exception {
        // A fresh admin token for every test, which each getAs and postAs helper call here passes
        // on.
        token = adminToken();
    }

    @AfterEach
    void stopMills() {
        mills.forEach(MillStandIn::stop);
    }

    /** A P53-DC mill (6 silos) on a free loopback UDP port, not yet connected. */
    protected MillStandIn newMill() throws Exception {
        return newMill("2-7-1");
    }

    protected MillStandIn newMill(String subModel) throws Exception {
        // The counter value n gives names such as CNC-3 and serial SN-<test class>-3 for the third
        // mill of the run.
        int n = MILLS.incrementAndGet();
        MillStandIn mill = new MillStandIn("CNC-" + n, "SN-" + getClass().getSimpleName() + "-" + n, subModel, 6);
        mill.stepMillis = 50;
        // Port 0 lets the OS choose a free port, and udpPort() later reports the one it chose. The
        // mill is started before the wait so its socket is already open while the station syncs
        // its catalogue.
        mill.start(new InetSocketAddress("127.0.0.1", 0));
        mills.add(mill);
        // the catalogue row the mill matches comes from the cloud stand-in through SysEquipmentSchedule (every 10 s)
        await(() -> onlineSysEquipmentRepository.getBySubModelStart("2-7") != null
                && onlineSysEquipmentRepository.getBySubModelStart("2-7").getLocalImg() != null);
        return mill;
    }

    /** A mill connected to this station (as after connectCnc); returns its equipment id. */
    protected String connectedMill(MillStandIn mill) throws Exception {
        // Uses the real port from @LocalServerPort because the mill reaches the station over HTTP,
        // not through MockMvc. The equipmentId call that follows throws a NullPointerException if
        // the mill is not listed yet.
        mill.connect("http://127.0.0.1:" + port);
        return equipmentId(mill);
    }

    protected String equipmentId(MillStandIn mill) throws Exception {
        return equipment(mill).getString("id");
    }

    /** The mill's row in the machine list (null when it is not listed). */
    protected JSONObject equipment(MillStandIn mill) throws Exception {
        // Matches each row's serial against the mill's hardwareCode. The first match wins, and the
        // result is null when there is none.
        return data(getAs(token, "/cnc/equipmentList")).getJSONArray("data").toJavaList(JSONObject.class).stream()
                .filter(e -> mill.hardwareCode.equals(e.getString("serial"))).findFirst().orElse(null);
    }

    /** The station's UDP goes to this mill's port. */
    protected void udpTo(MillStandIn mill) {
        // A JVM-wide system property, so the last call decides the port for all later station
        // sends until another mill overrides it.
        System.setProperty("cnc.udp.port", String.valueOf(mill.udpPort()));
    }

    /** The parsed {code, msg, data} reply. */
    protected JSONObject data(MockHttpServletRequestBuilder request) throws Exception {
        // Runs the request through MockMvc and decodes the body as UTF-8 into the whole reply,
        // including code and msg.
        return JSON.parseObject(mvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    /** Puts an NC file into S3 at key and queues it for the machine in silo; returns its queue entry (millingInfo). */
    protected JSONObject upload(String equipmentId, int silo, String key) throws Exception {
        // The file is stored first because the queued entry points at it through cloudPath. The
        // name is the text after the last slash, so 'a/b/crown.nc' gives 'crown.nc', and a key
        // with no slash is used whole.
        putNcFile(key);
        String name = key.substring(key.lastIndexOf('/') + 1);
        return queue(equipmentId, name, "[{\"fileName\":\"" + name + "\",\"fileSize\":14,\"cloudPath\":\"" + key
                + "\",\"specification\":\"98-14\",\"materialName\":\"Zirconia\",\"colorName\":\"A1\",\"equipmentId\":\""
                + equipmentId + "\",\"silo\":" + silo + "}]");
    }

    protected JSONObject queue(String equipmentId, String ncName, String uploadJson) throws Exception {
        // Any reply code other than 200 fails the test with the whole reply as its message. The
        // entry is then found by file name, so two uploads with the same name find the same first
        // entry.
        JSONObject reply = data(postAs(token, "/cnc/ncFilesUpload", uploadJson));
        if (reply.getIntValue("code") != 200) {
            throw new AssertionError(reply.toJSONString());
        }
        return entry(equipmentId, ncName);
    }

    /** The queue entry holding the NC file named ncName. */
    protected JSONObject entry(String equipmentId, String ncName) throws Exception {
        JSONObject info = milling(equipmentId);
        List<JSONObject> entries = new ArrayList<>(info.getJSONArray("toBeProcess").toJavaList(JSONObject.class));
        // The in-process entry goes first, so a file already being milled is found before a
        // waiting entry that holds the same name.
        if (info.getJSONObject("inProcess") != null) {
            entries.add(0, info.getJSONObject("inProcess"));
        }
        return entries.stream().filter(q -> q.getJSONArray("ncFileList").toJavaList(JSONObject.class).stream()
                .anyMatch(nc -> ncName.equals(nc.getString("name")))).findFirst().orElse(null);
    }

    protected JSONObject milling(String equipmentId) throws Exception {
        return data(getAs(token, "/cnc/millingInfo/" + equipmentId)).getJSONObject("data");
    }

    protected JSONObject nc(String equipmentId, String ncFileId) throws Exception {
        JSONObject info = milling(equipmentId);
        List<JSONObject> entries = new ArrayList<>(info.getJSONArray("toBeProcess").toJavaList(JSONObject.class));
        if (info.getJSONObject("inProcess") != null) {
            // Appended at the end, since the match is by file id across the flattened ncFileList
            // of every entry.
            entries.add(info.getJSONObject("inProcess"));
        }
        return entries.stream().flatMap(q -> q.getJSONArray("ncFileList").toJavaList(JSONObject.class).stream())
                .filter(nc -> ncFileId.equals(nc.getString("id"))).findFirst().orElse(null);
    }

    protected boolean ncDownloaded(String equipmentId, String ncFileId) throws Exception {
        JSONObject nc = nc(equipmentId, ncFileId);
        // A file counts as downloaded only when ncDownloadStatus is exactly 2. A missing file or a
        // null status gives false.
        return nc != null && Integer.valueOf(2).equals(nc.getInteger("ncDownloadStatus"));
    }

    /** How many commands of this name the mill received. */
    protected static int commands(MillStandIn mill, String command) {
        // Counts every message in the mill's whole history whose command field equals the given
        // name.
        return (int) mill.commands().stream().filter(m -> command.equals(m.getString("command"))).count();
    }

    protected static String start(String equipmentId, String camQueueId, String ncFileId) {
        // The ids are placed into the JSON text without escaping.
        return "{\"equipmentId\":\"" + equipmentId + "\",\"camQueueId\":\"" + camQueueId + "\",\"ncFileId\":\"" + ncFileId + "\"}";
    }

    /** Puts an NC file into the S3 stand-in at key, as the desktop client does before ncFilesUpload. */
    protected void putNcFile(String key) throws Exception {
        HttpResponse<String> put = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + S3_PORT + "/dental-station/" + key))
                .PUT(HttpRequest.BodyPublishers.ofString("G0 X0 Y0\nM30\n")).build(), HttpResponse.BodyHandlers.ofString());
        // Any status other than 200 throws with the response body, so a failed put stops the test
        // before the upload call.
        if (put.statusCode() != 200) {
            throw new IllegalStateException("S3 put " + put.statusCode() + " " + put.body());
        }
    }

    protected static void await(Callable<Boolean> condition) throws Exception {
        // Polls up to 300 times with a 100 ms sleep each time, about 30 s in all. A condition that
        // returns null or false keeps waiting, while an exception thrown by the condition
        // propagates at once.
        for (int i = 0; i < 300; i++) {
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("condition not met in 30 s");
    }
}
