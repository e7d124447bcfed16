/*
 * Runs the station's handling of milling machines end to end through its HTTP routes. Each test
 * gets a MillStandIn from MillTest and brings it online, either by a UDP scan followed by
 * connectCnc or through connectedMill. It then drives the mill with calls made under token and
 * reads the station's record back through equipment(mill). Traffic runs both ways: the station
 * sends commands over the mill's push channel, and the mill posts state codes, faults, running
 * time and offline notices. Effects that travel through the mill are checked inside await, and
 * synchronous writes are asserted at once.
 */
package com.prinono.dentalstation;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.prinono.dentalstation.frame.model.StateCode;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.http.MediaType;

import standin.mill.MillStandIn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/** A mill is found on the LAN, paired, registers, reports its state and is managed in the machine list. */
class CncMillTest extends MillTest {

    /**
     * Shared application bean. The pairing test sets its port and always puts 0 back in a finally
     * block, so later tests in the same context still see the value they started with.
     */
    @Autowired
    private ServerProperties serverProperties;

    @Test
    void millIsScannedPairedAndListedOnline() throws Exception {
        MillStandIn mill = newMill();
        udpTo(mill);
        // The scan answers with every mill it finds, including mills made by earlier tests. The
        // filter keeps only this mill by cncMark, and orElseThrow fails the test if the mill was
        // not found.
        JSONObject found = data(getAs(token, "/cncUdpOperate/scanCnc?delay=1")).getJSONArray("data").toJavaList(JSONObject.class)
                .stream().filter(c -> mill.cncMark.equals(c.getString("cncMark"))).findFirst().orElseThrow();
        assertEquals("127.0.0.1", found.getString("ip"));
        // The mill is not paired yet. The second scan below checks that this flag turns true after
        // connectCnc.
        assertEquals(false, found.getBoolean("isConnectedLocal"));
        assertTrue(found.getJSONArray("equipments").getJSONObject(0).getString("img").endsWith("P53DC.png"));

        // the station tells the mill its own port; in this test context server.port is 0 (random port)
        serverProperties.setPort(port);
        try {
            // The try/finally restores the port even when this assertion fails; the pairing reply
            // is expected to carry mode 3.
            assertEquals(3, data(postAs(token, "/cncUdpOperate/connectCnc", "{\"ip\":\"127.0.0.1\"}")).getJSONObject("data").getIntValue("mode"));
        } finally {
            serverProperties.setPort(0);
        }
        // The pairing reply comes back before the mill's push channel is open, so the test waits
        // for the mill to report itself connected before reading the machine list.
        await(mill::isConnected);
        JSONObject listed = equipment(mill);
        // In these tests 0 is online and 1 is offline, as the offline posts in
        // millRegistersAndReportsItsState show.
        assertEquals(0, listed.getIntValue("onlineStatus"));
        assertEquals("P53-DC", listed.getString("model"));
        // Six silos, the same count that cncSiloStatus reports in CncTrayToolTest.
        assertEquals(6, listed.getIntValue("siloCount"));
        assertEquals("127.0.0.1", listed.getString("cncIp"));
        JSONObject again = data(getAs(token, "/cncUdpOperate/scanCnc?delay=1")).getJSONArray("data").toJavaList(JSONObject.class)
                .stream().filter(c -> mill.cncMark.equals(c.getString("cncMark"))).findFirst().orElseThrow();
        assertEquals(true, again.getBoolean("isConnectedLocal"));

        // nothing answers at 127.0.0.2
        assertEquals(StateCode.CNC_UDP_CONNECT_TIMEOUT.code, data(postAs(token, "/cncUdpOperate/connectCnc", "{\"ip\":\"127.0.0.2\"}")).getIntValue("code"));
    }

    @Test
    void registryQueriesEditsAndRemoval() throws Exception {
        MillStandIn mill = newMill();
        String id = connectedMill(mill);
        // A second mill is needed to show that one strategy config cannot be bound to two
        // machines.
        MillStandIn other = newMill();
        String otherId = connectedMill(other);

        // The record's serial field holds the mill's hardwareCode.
        assertEquals(mill.hardwareCode, data(getAs(token, "/cnc/equipment/" + id)).getJSONObject("data").getString("serial"));
        assertTrue(ids(data(getAs(token, "/cnc/getEquipmentByBmModel?bmModel=P53DC"))).contains(id));
        // The subModel filter matches this mill on "7" and leaves it out on "4".
        assertTrue(ids(data(postAs(token, "/cnc/searchEquipment", "{\"subModel\":\"7\"}"))).contains(id));
        assertTrue(!ids(data(postAs(token, "/cnc/searchEquipment", "{\"subModel\":\"4\"}"))).contains(id));
        data(postAs(token, "/cnc/updateEquipmentAliasName", "{\"equipmentId\":\"" + id + "\",\"name\":\"Mill A\"}"));
        assertEquals("Mill A", equipment(mill).getString("name"));
        // Reconnecting the same mill must keep the alias that staff gave it.
        connectedMill(mill);
        assertEquals("Mill A", equipment(mill).getString("name"));

        // The reply is true before any upload and false after one, so the route reports whether
        // the machine's CAM queue is empty.
        assertEquals(true, data(getAs(token, "/cnc/judgeCamQueueByEquipmentId?equipmentId=" + id)).getBoolean("data"));
        String camId = upload(id, 1, "nc/reg.nc").getString("camId");
        assertEquals(false, data(getAs(token, "/cnc/judgeCamQueueByEquipmentId?equipmentId=" + id)).getBoolean("data"));
        assertEquals(id, data(getAs(token, "/cnc/getEquipmentInfoByCam/" + camId)).getJSONObject("data").getString("id"));

        data(postAs(token, "/cnc/bindEquipmentStrategy", "{\"equipmentId\":\"" + id + "\",\"strategyMachineConfigId\":901}"));
        assertEquals(901, equipment(mill).getIntValue("strategyMachineConfigId"));
        // Config 901 is already bound to the first mill, so binding it to the other one is refused
        // with STRATEGY_OTHER_USED.
        assertEquals(StateCode.STRATEGY_OTHER_USED.code,
                data(postAs(token, "/cnc/bindEquipmentStrategy", "{\"equipmentId\":\"" + otherId + "\",\"strategyMachineConfigId\":901}")).getIntValue("code"));

        // deleting sends the mill back to local mode: it closes its push channel
        udpTo(mill);
        // Success is signalled by code 200 inside the reply body.
        assertEquals(200, data(getAs(token, "/cnc/deleteById?equipmentId=" + id)).getIntValue("code"));
        await(() -> !mill.isConnected());
        // Once the record is deleted, equipment(mill) finds nothing and returns null.
        assertNull(equipment(mill));
        assertEquals(true, data(getAs(token, "/cnc/removeEquipment/" + otherId)).getBoolean("data"));
        assertNull(data(getAs(token, "/cnc/equipment/" + otherId)).get("data"));
    }

    @Test
    void millRegistersAndReportsItsState() throws Exception {
        MillStandIn mill = newMill();
        String id = connectedMill(mill);
        JSONObject registered = equipment(mill);
        assertEquals("P53DC", registered.getString("machineType"));
        assertEquals(mill.cncMark, registered.getString("cncMark"));
        assertEquals(1, registered.getIntValue("equipmentStatus"));

        // The mill's codes are mapped, not copied: 2 stays 2, 4 becomes status 5, 0 becomes 1, and
        // 7 sets isLocked, which 0 clears again.
        mill.callback(2);
        assertEquals(2, equipment(mill).getIntValue("equipmentStatus"));
        mill.callback(4);
        assertEquals(5, equipment(mill).getIntValue("equipmentStatus"));
        mill.callback(7);
        assertEquals(true, equipment(mill).getBoolean("isLocked"));
        mill.callback(0);
        assertEquals(1, equipment(mill).getIntValue("equipmentStatus"));
        assertEquals(false, equipment(mill).getBoolean("isLocked"));

        JSONObject running = new JSONObject();
        running.put("hardwareCode", mill.hardwareCode);
        running.put("runningTime", 3600);
        // A report of runningTime 3600 is stored on the record as runTimeTotal 3600.
        mill.post("runningTimeTotal", running);
        assertEquals(3600, equipment(mill).getIntValue("runTimeTotal"));

        mill.fault("E17", "spindle overheated");
        mill.maintain(1);
        String page = "{\"filter\":{\"equipmentId\":\"" + id + "\"},\"current\":1,\"size\":10}";
        assertEquals("E17", data(postAs(token, "/cnc/faultRecordPage", page)).getJSONArray("data").getJSONObject(0).getString("faultCode"));
        JSONObject maintained = data(postAs(token, "/cnc/maintainRecordPage", page));
        assertEquals(1, maintained.getIntValue("total"));
        assertEquals(1, maintained.getJSONArray("data").getJSONObject(0).getIntValue("maintainType"));
        // refused() collects any mill post the station rejected; its list is printed as the
        // failure message.
        assertTrue(mill.refused().isEmpty(), mill.refused().toString());

        // the machine (not its host) goes offline, then the host with all its machines
        JSONObject offline = new JSONObject();
        offline.put("hardwareCode", mill.hardwareCode);
        mill.post("equipmentOffLine", offline);
        assertEquals(1, equipment(mill).getIntValue("onlineStatus"));
        // The mill is brought online again first, otherwise the cncOffLine check would pass
        // without proving anything.
        connectedMill(mill);
        offline.put("cncMark", mill.cncMark);
        mill.post("cncOffLine", offline);
        assertEquals(1, equipment(mill).getIntValue("onlineStatus"));

        // a machine the station does not know is refused (the serial check of the dispatcher routes)
        JSONObject unknown = data(post("/cnc-device/runningStatus").contentType(MediaType.APPLICATION_JSON).content("{\"hardwareCode\":\"SN-NONE\",\"runningStatus\":1}"));
        assertEquals(5001, unknown.getIntValue("code"));
    }

    @Test
    void pushChannelIsKeptAliveAndItsLossTakesTheMillOffline() throws Exception {
        MillStandIn mill = newMill();
        String id = connectedMill(mill);
        // CncHeartbeatSchedule pings every 10 s
        await(() -> mill.pings.get() > 0);

        JSONObject queued = upload(id, 1, "nc/push.nc");
        data(getAs(token, "/cnc/charge/" + queued.getString("id")));
        // The gate is set before the start so the mill holds at the end of milling. It is released
        // only after the disconnect, at the last line.
        mill.finishGate = new CountDownLatch(1);
        String nc = queued.getString("currentNcFileId");
        // Start is refused until the NC has been downloaded, so the test waits for the download
        // first.
        await(() -> ncDownloaded(id, nc));
        data(postAs(token, "/cnc/start", start(id, queued.getString("id"), nc)));
        await(() -> milling(id).getJSONObject("inProcess").getIntValue("camQueueStatus") == 1);
        // the mill's last progress report is in (it now waits at the gate): none can follow the loss
        await(() -> "100".equals(milling(id).getJSONObject("processInfo").getString("progress")));

        mill.disconnect();
        // Losing the push channel puts the running queue entry back to status 0, marks the machine
        // offline and leaves its NC unfinished.
        await(() -> milling(id).getJSONObject("inProcess").getIntValue("camQueueStatus") == 0);
        assertEquals(1, equipment(mill).getIntValue("onlineStatus"));
        assertEquals(0, nc(id, nc).getIntValue("ncStatus"));
        // Releases the mill's waiting thread so it does not stay blocked after the test.
        mill.finishGate.countDown();
    }

    @Test
    void lanAddressAndMobileRoutes() throws Exception {
        MillStandIn mill = newMill();
        connectedMill(mill);
        // the station's CNC websocket at the address the mill reached it on (MockMvc: 127.0.0.1:80)
        assertEquals("ws://127.0.0.1:80/websocket/ws/equipment/" + mill.cncMark, data(post("/cnc-lan/getWebSocketUrl").contentType(MediaType.APPLICATION_JSON)
                .content("{\"cncMark\":\"" + mill.cncMark + "\"}")).getString("url"));

        String status = "{\"hardwareCode\":\"" + mill.hardwareCode + "\",\"code\":4}";
        // This mobile route answers with a bare "true" rather than the wrapped reply that data()
        // unpacks, so the test reads the raw body. Code 4 then shows as status 5, the same mapping
        // the push-channel callback uses.
        assertEquals("true", mvc.perform(post("/cnc-mobile/callback").contentType(MediaType.APPLICATION_JSON).content(status))
                .andReturn().getResponse().getContentAsString());
        assertEquals(5, equipment(mill).getIntValue("equipmentStatus"));
        JSONObject unknown = data(post("/cnc-mobile/ncDownloadStatus").contentType(MediaType.APPLICATION_JSON)
                .content("{\"hardwareCode\":\"SN-NONE\",\"queueId\":1,\"ncDownloadStatus\":2}"));
        assertEquals(5001, unknown.getIntValue("code"));
    }

    /**
     * Turns a reply's data array into its id strings for contains checks. The list returned by
     * toList cannot be modified.
     */
    private List<String> ids(JSONObject reply) {
        JSONArray list = reply.getJSONArray("data");
        return list.toJavaList(JSONObject.class).stream().map(e -> e.getString("id")).toList();
    }
}
