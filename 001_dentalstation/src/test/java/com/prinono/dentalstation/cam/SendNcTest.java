/*
 * Checks the station's side of sending a job's NC to a mill. The job is queued on the chosen
 * machine, the NC record and both histories carry that machine, and its host gets a hasChanged
 * notice over its websocket. jobWithNc builds a started job with one uploaded NC file under a
 * batch name of its own, then each test posts sendNc with that NC id.
 */
package com.prinono.dentalstation.cam;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import javax.websocket.Session;

import org.bson.Document;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** NC of a CAM job sent to a milling machine; the station's side (the machine side is the CNC library's). */
class SendNcTest extends CamTestSupport {

    /** A started job with an NC file the CAM program has uploaded; returns {camId, ncId}. */
    private String[] jobWithNc(String batch) throws Exception {
        // User material "2" and colour B3, matching the model made next.
        String camId = camOnBlank(blank(batch, "2", (int) colorId("B3"), 14));
        List<String> models = cadModels(batch + "-m,2,B3,10");
        // The same cloud route as addModels, so the ids go in unquoted.
        ok(post("/cloudServer/cloud/cam/updateCamOrder", q("{'camOrderId':" + camId + ",'type':1,'fileModelIds':[" + models.get(0) + "]}")));
        ok(post("/cam/startCam", q("{'id':'" + camId + "','workspace':'/tmp/ws','startupType':0,'fileModelIds':['" + models.get(0) + "'],'registrList':[{'key':'Path','value':'/opt/cam/'},{'key':'App','value':'Cam.exe'}]}")));
        // No orderAutoCamId is sent.
        return new String[]{camId, uploadNc(camId, models.get(0), batch + ".nc", null)};
    }

    @Test
    void ncIsQueuedOnTheChosenMachineAndItsHostIsTold() throws Exception {
        // The host mark host-j7 is the websocket path below, and the serial SN-J7 comes back as
        // the notice's hardwareCode.
        String mill = equipment("J7-mill", "SN-J7", "host-j7");
        List<String> host = messages();
        // Listening starts before sendNc so the notice is not missed.
        Session session = listen("/websocket/ws/equipment/host-j7", host);
        String[] job = jobWithNc("J7-job");

        ok(post("/cam/sendNc", q("{'camId':'" + job[0] + "','equipmentId':'" + mill + "','equipmentName':'J7-mill','ncIds':['" + job[1] + "']}")));
        // with its NC, the machines of the CAM's own machine model
        assertTrue(this.<JSONArray>ok(get("/cam/getEquipmentsByCamId?camId=" + job[0])).toJavaList(JSONObject.class).stream().anyMatch(e -> mill.equals(e.getString("equipmentId"))));
        // await waits up to about 10 s for the notice.
        await(() -> !host.isEmpty());
        session.close();
        // Compared as parsed objects, so the key order of the message does not matter.
        assertEquals(JSONObject.parseObject("{'command':'hasChanged','hardwareCode':'SN-J7','data':{}}"), JSONObject.parseObject(host.get(0)));

        Document queue = mongo.getCollection("camQueue").find(new Document("camId", job[0])).first();
        assertEquals(mill, queue.getString("equipmentId"));
        Document nc = mongo.getCollection("orderCamNcFile").find(new Document("_id", job[1])).first();
        // After sendNc the NC file is tied to the chosen mill.
        assertFalse(nc.getBoolean("isNotSpecified"));
        assertEquals(mill, nc.getString("equipmentId"));
        JSONObject listed = this.<JSONArray>ok(post("/cam/historyCamPage", q("{'current':1,'size':1,'filter':{'ids':['" + job[0] + "']}}"))).getJSONObject(0);
        assertEquals("J7-mill", listed.getString("equipmentName"));
        assertEquals(mill, this.<JSONArray>ok(post("/cam/historyBlankPage", q("{'current':1,'size':1,'filter':{'ids':['" + job[0] + "']}}"))).getJSONObject(0).getString("equipmentId"));
    }

    @Test
    void anUnknownMachineStillGetsTheJobQueued() throws Exception {
        String[] job = jobWithNc("J7-lost");
        ok(post("/cam/sendNc", q("{'camId':'" + job[0] + "','equipmentId':'9999','equipmentName':'gone','ncIds':['" + job[1] + "']}")));
        // Id 9999 matches no registered machine, yet exactly one queue entry holds it.
        assertTrue(mongo.getCollection("camQueue").countDocuments(new Document("camId", job[0]).append("equipmentId", "9999")) == 1);
    }
}
