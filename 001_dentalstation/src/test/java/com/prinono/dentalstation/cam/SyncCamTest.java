/*
 * Drives the legacy CAM import over HTTP: it lays out a legacy program folder, calls the syncCam
 * endpoints and reads the imported orders back through the CAM history endpoints and object
 * storage. Progress comes as WebSocket messages, so the listener opens before the import starts
 * and the test waits for the finish message before reading counts. A finished import turns
 * judgeSync and judgeSoftPath from true to false for the same folder.
 */
package com.prinono.dentalstation.cam;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.Set;

import javax.websocket.Session;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Orders of the legacy local CAM program and its machine template are taken over. */
class SyncCamTest extends CamTestSupport {

    /**
     * Written as 3001's snap.png; the imported image fetched from storage must equal these bytes.
     */
    private static final byte[] SNAP = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};

    /**
     * Object-store base URL; images are read from its dental-station bucket.
     */
    @Value("${minio.endpoint}")
    private String s3;

    /**
     * Order info for one order with the given material; the fixed values feed the asserted fields,
     * e.g. S 1.25 gives enlargeScale 1.2500, BD 98 and HEIGHT 16 give D98mm-H16mm, and RP 45.6
     * gives area 45.
     */
    private static String orderInfo(int id, String material) {
        return "<Config><ID VALUE=\"" + id + "\"/><NAME VALUE=\"Legacy-" + id + "\"/><DATE VALUE=\"2024-03-01\"/><MDATE VALUE=\"2024-03-02\"/>"
                + "<MILLER VALUE=\"C420\"/><MachineTemplateId VALUE=\"14\"/><Template VALUE=\"C420-G\"/><BLANK_M VALUE=\"" + material + "\"/>"
                + "<blank_t VALUE=\"1\"/><BD VALUE=\"98\"/><HEIGHT VALUE=\"16\"/><HAS_STEP VALUE=\"1\"/><B_COLOR VALUE=\"1,1,1\"/><AUTO_REPLACE wid=\"-1\"/>"
                + "<S VALUE=\"1.25\"/><axisScale X=\"1.25\" Y=\"1.25\" Z=\"1.25\"/><RP VALUE=\"45.6\"/><RN VALUE=\"3\"/></Config>";
    }

    /**
     * Sends the folder as the registry Path with a trailing slash, the same form as the asserted
     * oldOrderLocalPath, and soft/ws as the workspace.
     */
    private static String req(Path soft) {
        return q("{'registrList':[{'key':'Path','value':'" + soft + "/'}],'workspace':'" + soft + "/ws'}");
    }

    @Test
    void legacyOrdersAreImportedOnceWithTheirPictures() throws Exception {
        machine();
        Path soft = legacyFolder();
        // 3001 is complete, 3002 has an empty material, 3003 has no order_info.xml and backup is
        // not a number; only 3001 and 3002 come back as ids.
        Files.createDirectories(soft.resolve("Orders/3001"));
        Files.writeString(soft.resolve("Orders/3001/order_info.xml"), orderInfo(3001, "zirconia"));
        Files.write(soft.resolve("Orders/3001/snap.png"), SNAP);
        Files.createDirectories(soft.resolve("Orders/3002"));
        Files.writeString(soft.resolve("Orders/3002/order_info.xml"), orderInfo(3002, ""));
        Files.createDirectories(soft.resolve("Orders/3003"));
        Files.createDirectories(soft.resolve("Orders/backup"));
        String registry = q("[{'key':'Path','value':'" + soft + "/'}]");
        assertTrue(flag(post("/syncCam/judgeSync", registry)));
        assertTrue(flag(post("/syncCam/judgeSoftPath", q("{'softPath':'" + soft + "/'}"))));

        List<String> pushed = messages();
        // Opened before the import, so no message sent while the import runs is missed.
        Session client = listen("/ws/message/1", pushed);
        JSONArray ids = ok(post("/syncCam/syncCam", req(soft)));
        assertEquals(Set.of(3001, 3002), Set.copyOf(ids.toJavaList(Integer.class)));
        await(() -> pushed.stream().anyMatch(m -> m.contains("sync_cam_finish_msg")));
        client.close();
        // The last count message is the final tally.
        JSONObject counts = pushed.stream().filter(m -> m.contains("sync_cam_count_msg")).map(JSONObject::parseObject).reduce((a, b) -> b).orElseThrow();
        // 3001 turns up in the history below, so the one error is 3002 with its empty material.
        assertTrue(counts.toJSONString().contains("\"finishCount\":1") && counts.toJSONString().contains("\"errorCount\":1"), counts.toJSONString());

        JSONObject cam = this.<JSONArray>ok(post("/cam/historyCamPage", q("{'current':1,'size':1,'filter':{'camName':'Legacy-3001'}}"))).getJSONObject(0);
        assertTrue(cam.getBooleanValue("isSync"));
        assertEquals(3001, cam.getIntValue("oldOrderId"));
        assertEquals(soft + "/Orders/3001/", cam.getString("oldOrderLocalPath"));
        assertEquals("C420-G", cam.getString("jigName"));
        assertEquals("Default", cam.getString("colorName"));
        assertEquals("1.2500", cam.getString("enlargeScale"));
        assertEquals("D98mm-H16mm", cam.getString("specification"));
        // DATE at midnight in the JVM's zone, in epoch seconds.
        assertEquals(LocalDate.of(2024, 3, 1).atStartOfDay(ZoneId.systemDefault()).toEpochSecond(), cam.getLongValue("gmtCreate"));
        // RP 45.6 is kept as 45, without the fraction.
        assertEquals("45", this.<JSONArray>ok(post("/cam/historyBlankPage", q("{'current':1,'size':1,'filter':{'ids':['" + cam.getString("id") + "']}}"))).getJSONObject(0).getString("area"));
        HttpResponse<byte[]> snap = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(s3 + "/dental-station/" + cam.getString("image"))).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertArrayEquals(SNAP, snap.body());

        // the station no longer offers the legacy import, nor this folder again
        assertFalse(flag(post("/syncCam/judgeSync", registry)));
        assertFalse(flag(post("/syncCam/judgeSoftPath", q("{'softPath':'" + soft + "/'}"))));
    }

    @Test
    void folderWithoutOrdersOrKnownTemplateChangesNothing() throws Exception {
        int machines = this.<JSONArray>ok(get("/strategy/getList")).size();
        Path soft = Files.createTempDirectory("legacy-empty");
        Files.createDirectories(soft.resolve("MConfig"));
        // The config lists only template 999, which the station does not know, and there is no
        // Orders folder.
        Files.writeString(soft.resolve("MConfig/MConfig.xml"), "<Config><MACHINE_NODE><NODE><MachineTemplate ID=\"999\"/></NODE></MACHINE_NODE></Config>");
        ok(post("/syncCam/syncCamMachineTemplate", req(soft)));
        assertEquals(machines, this.<JSONArray>ok(get("/strategy/getList")).size());
        assertTrue(this.<JSONArray>ok(post("/syncCam/syncCam", req(soft))).isEmpty());
        // a finished (empty) run leaves the next one free to start
        assertTrue(this.<JSONArray>ok(post("/syncCam/syncCam", req(soft))).isEmpty());
    }
}
