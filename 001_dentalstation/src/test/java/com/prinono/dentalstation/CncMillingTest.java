/*
 * Drives NC milling through the station and a connected MillStandIn. upload queues an NC on a
 * silo, the mill is told, pulls its queue and downloads the file, and staff then charge the entry
 * and start it. The mill reports progress, the station records the finished NC in its history, and
 * further routes complete, cancel, reassign, reprocess and control the work. The tests follow the
 * order the station requires: the entry is charged and its NC downloaded before /cnc/start, and
 * finishGate is set before the start so the mill holds at 100 percent while the running state is
 * read. Effects that pass through the mill are awaited, and the order helper rebuilds the
 * station's queue order. One test writes order and model records through the services directly to
 * check that a finish updates them.
 */
package com.prinono.dentalstation;

import com.alibaba.fastjson.JSONObject;
import com.prinono.dentalstation.entity.entity.mongo.Order;
import com.prinono.dentalstation.entity.entity.mongo.OrderCamNcFile;
import com.prinono.dentalstation.entity.entity.mongo.OrderModel;
import com.prinono.dentalstation.frame.model.StateCode;
import com.prinono.dentalstation.service.OrderCamNcFileService;
import com.prinono.dentalstation.service.OrderModelService;
import com.prinono.dentalstation.service.OrderService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import standin.mill.MillStandIn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** NC files are queued for a mill, pulled by it, started, reported, finished and recorded; the mill is controlled. */
class CncMillingTest extends MillTest {

    /**
     * These three services are used only by finishOfAnNcStartedAtTheMachineFinishesItsOrder, to
     * build an order and a model linked to an NC file.
     */
    @Autowired
    private OrderService orderService;

    @Autowired
    private OrderModelService orderModelService;

    @Autowired
    private OrderCamNcFileService orderCamNcFileService;

    @Test
    void ncIsQueuedPulledMilledAndRecorded() throws Exception {
        MillStandIn mill = newMill();
        String id = connectedMill(mill);
        // Queues m1.nc on silo 2. The returned entry carries the queue id, camId and
        // currentNcFileId that later calls use.
        JSONObject entry = upload(id, 2, "nc/m1.nc");
        String nc = entry.getString("currentNcFileId");

        // the mill was told, pulled its queue and downloaded the NC from the station's MinIO
        await(() -> ncDownloaded(id, nc));
        // queue() holds what the mill last pulled. Its first inProcess entry must name this CAM as
        // camOrderId and carry silo 2 from the upload.
        JSONObject pulled = mill.queue().getJSONArray("inProcess").getJSONObject(0);
        assertEquals(entry.getLongValue("camId"), pulled.getLongValue("camOrderId"));
        JSONObject file = pulled.getJSONArray("list").getJSONObject(0);
        assertTrue(file.getString("path").endsWith("/dental-station/nc/m1.nc"));
        assertEquals(2, file.getIntValue("siloCode"));
        assertEquals("Zirconia", file.getJSONArray("ncEmbryopiece").getJSONObject(0).getString("materialName"));
        assertEquals(5, pulled.getIntValue("button"));

        data(getAs(token, "/cnc/charge/" + entry.getString("id")));
        // The mill holds at the end of milling until this gate is counted down. Until then the
        // test can see equipmentStatus 2 and ncStatus 1.
        mill.finishGate = new CountDownLatch(1);
        assertEquals(true, data(postAs(token, "/cnc/start", start(id, entry.getString("id"), nc))).getBoolean("data"));
        await(() -> "100".equals(milling(id).getJSONObject("processInfo").getString("progress")));
        assertEquals(2, equipment(mill).getIntValue("equipmentStatus"));
        assertEquals(1, nc(id, nc).getIntValue("ncStatus"));
        mill.finishGate.countDown();

        String page = "{\"filter\":{\"equipmentId\":\"" + id + "\"},\"current\":1,\"size\":10}";
        // After the gate opens, the finish report arrives asynchronously. The history then gains
        // the NC, and the NC's status becomes 2.
        await(() -> data(postAs(token, "/cnc/cncHistoryList", page)).getIntValue("total") == 1);
        assertEquals(nc, data(postAs(token, "/cnc/cncHistoryList", page)).getJSONArray("data").getJSONObject(0).getString("ncFileId"));
        assertEquals(2, nc(id, nc).getIntValue("ncStatus"));
        await(() -> equipment(mill).getIntValue("equipmentStatus") == 1);
        assertTrue(mill.refused().isEmpty(), mill.refused().toString());

        // the station's own routes to poke the mill
        int pulls = commands(mill, "hasChanged");
        data(getAs(token, "/server/hasChange/" + id));
        await(() -> commands(mill, "hasChanged") > pulls);
        data(getAs(token, "/server/ncDownloadStatus?equipmentId=" + id + "&ncFileId=" + nc));
        // No ncDownloadStatus command was sent earlier in this test, so exactly one is expected.
        await(() -> commands(mill, "ncDownloadStatus") == 1);
    }

    @Test
    void startIsRefusedWhenNotLoadedNotDownloadedCalibratingFaultedOrOffline() throws Exception {
        MillStandIn mill = newMill();
        String id = connectedMill(mill);
        JSONObject first = upload(id, 1, "nc/r1.nc");
        String startFirst = start(id, first.getString("id"), first.getString("currentNcFileId"));
        // The NC is downloaded but the entry is not charged yet, so start fails with the station's
        // message for an empty tray. Charging it afterwards means the later refusals can only come
        // from the mill's state.
        await(() -> ncDownloaded(id, first.getString("currentNcFileId")));
        assertEquals("料盘无料", data(postAs(token, "/cnc/start", startFirst)).getString("msg"));
        data(getAs(token, "/cnc/charge/" + first.getString("id")));

        // its file is not in MinIO: the mill can't download it and says so when asked
        JSONObject second = queue(id, "r2.nc", "[{\"fileName\":\"r2.nc\",\"fileSize\":14,\"cloudPath\":\"nc/missing.nc\",\"equipmentId\":\"" + id + "\",\"silo\":2}]");
        data(getAs(token, "/cnc/charge/" + second.getString("id")));
        String ncSecond = second.getString("currentNcFileId");
        assertEquals(StateCode.NC_NOT_DOWNLOADED.code, data(postAs(token, "/cnc/start", start(id, second.getString("id"), ncSecond))).getIntValue("code"));
        // Integer.valueOf(0).equals is used because ncDownloadStatus is null until the mill
        // answers.
        await(() -> Integer.valueOf(0).equals(nc(id, ncSecond).getInteger("ncDownloadStatus")));

        // Codes 3 and 4 both make start fail with CAN_NOT_CNC. Code 0 puts the mill back to idle
        // before it is disconnected, so the last refusal comes only from being offline.
        mill.callback(3);
        assertEquals(StateCode.CAN_NOT_CNC.code, data(postAs(token, "/cnc/start", startFirst)).getIntValue("code"));
        mill.callback(4);
        assertEquals(StateCode.CAN_NOT_CNC.code, data(postAs(token, "/cnc/start", startFirst)).getIntValue("code"));
        mill.callback(0);
        mill.disconnect();
        await(() -> equipment(mill).getIntValue("onlineStatus") == 1);
        assertEquals(StateCode.CAN_NOT_CNC.code, data(postAs(token, "/cnc/start", startFirst)).getIntValue("code"));
        // None of the refused starts were passed on to the mill.
        assertEquals(0, commands(mill, "start"));
    }

    @Test
    void queueOrderFollowsSortingAndCompletedGoLast() throws Exception {
        MillStandIn mill = newMill();
        String id = connectedMill(mill);
        JSONObject a = upload(id, 1, "nc/q-a.nc");
        JSONObject b = upload(id, 2, "nc/q-b.nc");
        JSONObject c = upload(id, 3, "nc/q-c.nc");
        // With no sorting done, entries keep their upload order a, b, c.
        assertEquals(List.of(a.getString("id"), b.getString("id"), c.getString("id")), order(id));

        data(postAs(token, "/cnc/camQueueSort", "{\"equipment\":\"" + id + "\",\"camQueueIds\":[\"" + c.getString("id") + "\",\""
                + a.getString("id") + "\",\"" + b.getString("id") + "\"]}"));
        // camQueueSort takes the complete new order. The station's view reflects it at once, and
        // the mill sees it only after it pulls its queue again.
        assertEquals(List.of(c.getString("id"), a.getString("id"), b.getString("id")), order(id));
        // the mill pulls the new order
        await(() -> mill.queue().getJSONArray("inProcess").getJSONObject(0).getString("camOrderId").equals(c.getString("camId")));
        assertEquals(a.getString("camId"), mill.queue().getJSONArray("toBeProcessed").getJSONObject(0).getString("camOrderId"));

        // completed (and still loaded) entries go after the unfinished ones on a multi-silo mill
        data(getAs(token, "/cnc/charge/" + c.getString("id")));
        data(getAs(token, "/cnc/camQueueComplete/" + c.getString("id")));
        assertEquals(List.of(a.getString("id"), b.getString("id"), c.getString("id")), order(id));
        assertEquals(1, data(postAs(token, "/cnc/cncHistoryList", "{\"filter\":{\"equipmentId\":\"" + id + "\"},\"current\":1,\"size\":10}")).getIntValue("total"));

        // on a mill other than P53-DC, moving up an entry whose silo holds the first entry's material names that entry
        MillStandIn p53 = newMill("2-4-1");
        String p53Id = connectedMill(p53);
        JSONObject first = upload(p53Id, 1, "nc/q-d.nc");
        JSONObject same = upload(p53Id, 1, "nc/q-e.nc");
        String check = "{\"equipment\":\"" + p53Id + "\",\"camQueueId\":\"" + same.getString("id") + "\"}";
        // Both entries use silo 1. While the first one is not charged there is nothing to report,
        // so data is null; once it is charged, the check returns the first entry's id.
        assertNull(data(postAs(token, "/cnc/checkCamQueueSort", check)).get("data"));
        data(getAs(token, "/cnc/charge/" + first.getString("id")));
        assertEquals(first.getString("id"), data(postAs(token, "/cnc/checkCamQueueSort", check)).getString("data"));
    }

    @Test
    void ncsAreCompletedByHandCancelledReassignedAndReprocessed() throws Exception {
        MillStandIn mill = newMill();
        String id = connectedMill(mill);
        String page = "{\"filter\":{\"equipmentId\":\"" + id + "\"},\"current\":1,\"size\":10}";
        JSONObject a = upload(id, 1, "nc/h-a.nc");
        JSONObject b = upload(id, 2, "nc/h-b.nc");
        JSONObject c = upload(id, 3, "nc/h-c.nc");
        // a is completed alone and b in a batch. That puts two NCs in the history and leaves only
        // c in the queue.
        data(getAs(token, "/cnc/ncComplete/" + a.getString("currentNcFileId")));
        data(postAs(token, "/cnc/ncBatchComplete", "{\"ncFileIds\":[\"" + b.getString("currentNcFileId") + "\"]}"));
        assertEquals(2, data(postAs(token, "/cnc/cncHistoryList", page)).getIntValue("total"));
        assertEquals(List.of(c.getString("id")), order(id));

        // a cancelled NC is no longer assigned to a machine
        assertEquals(true, data(postAs(token, "/cnc/cancel", start(id, c.getString("id"), null))).getBoolean("data"));
        assertEquals(List.of(), order(id));
        // The cancelled CAM now appears among NCs without a machine, filtered by equipment type 2,
        // and type 2 shows in the type list.
        JSONObject unassigned = data(postAs(token, "/cnc/notSpecifiedNc", "{\"filter\":{\"equipmentTypes\":[2]},\"current\":1,\"size\":10}"));
        assertTrue(unassigned.getJSONArray("data").toJavaList(JSONObject.class).stream().anyMatch(cam -> cam.getString("id").equals(c.getString("camId"))));
        assertTrue(data(getAs(token, "/cnc/notSpecNcEquipmentTypeList")).getJSONArray("data").contains(2));

        // assigned again, to silo 4: a new CAM queued for the mill
        data(postAs(token, "/cnc/specifiedEquipment", "{\"equipmentId\":\"" + id + "\",\"camId\":\"" + c.getString("camId") + "\",\"silo\":4,\"ncFileIdList\":[\""
                + c.getString("currentNcFileId") + "\"]}"));
        // entry finds the queue entry by file name. A new CAM id shows the NC was queued as a new
        // CAM and not moved.
        JSONObject forked = entry(id, "h-c.nc");
        assertEquals(4, forked.getIntValue("siloCode"));
        assertTrue(!forked.getString("camId").equals(c.getString("camId")));
        // a milled NC is made again, in silo 5
        data(postAs(token, "/cnc/reprocess", "{\"equipmentId\":\"" + id + "\",\"silo\":5,\"ncFileId\":\"" + a.getString("currentNcFileId") + "\"}"));
        assertEquals(5, entry(id, "h-a.nc").getIntValue("siloCode"));
        // The test waits until the mill has pulled a queue with one entry waiting, so the steps
        // that follow act on what the mill also holds.
        await(() -> mill.queue().getJSONArray("toBeProcessed").size() == 1);

        // only a queue not yet started can be cancelled; notSpecNcComplete finishes the rest
        data(getAs(token, "/cnc/camQueueComplete/" + forked.getString("id")));
        // forked has been completed, so cancelling it is refused with CANCEL_CNC_FAIL.
        assertEquals(StateCode.CANCEL_CNC_FAIL.code, data(postAs(token, "/cnc/cancel", start(id, forked.getString("id"), null))).getIntValue("code"));
        data(postAs(token, "/cnc/notSpecNcComplete", "{\"ncFileIds\":[\"" + entry(id, "h-a.nc").getString("currentNcFileId") + "\"]}"));
        // The history total is 4: a and b from the start, the completed forked entry, and the
        // reprocessed a.
        assertEquals(4, data(postAs(token, "/cnc/cncHistoryList", page)).getIntValue("total"));
    }

    @Test
    void millReportsAFailedAndARemovedNc() throws Exception {
        MillStandIn mill = newMill();
        String id = connectedMill(mill);
        JSONObject a = upload(id, 1, "nc/f-a.nc");
        JSONObject b = upload(id, 2, "nc/f-b.nc");
        // NC ids are joined without quotes, so they are sent as JSON numbers; they are numeric, as
        // Long.parseLong in the last test relies on. Type 6 sets both the NC and its queue entry
        // to status 4.
        mill.post("updateCncQueue", JSONObject.parseObject("{\"hardwareCode\":\"" + mill.hardwareCode + "\",\"type\":6,\"ncQueueIds\":["
                + a.getString("currentNcFileId") + "]}"));
        assertEquals(4, nc(id, a.getString("currentNcFileId")).getIntValue("ncStatus"));
        assertEquals(4, entry(id, "f-a.nc").getIntValue("camQueueStatus"));
        // removed at the machine: cancelled as from the station, the NC is no longer assigned
        mill.post("updateCncQueue", JSONObject.parseObject("{\"hardwareCode\":\"" + mill.hardwareCode + "\",\"type\":3,\"ncQueueIds\":["
                + b.getString("currentNcFileId") + "]}"));
        // Type 3 removes b's entry from the queue, so only a is left.
        assertEquals(List.of(a.getString("id")), order(id));
        assertTrue(mill.refused().isEmpty(), mill.refused().toString());
    }

    @Test
    void controlCommandsReachTheMill() throws Exception {
        MillStandIn mill = newMill();
        String id = connectedMill(mill);
        JSONObject entry = upload(id, 1, "nc/c1.nc");
        String nc = entry.getString("currentNcFileId");
        String body = start(id, entry.getString("id"), nc);
        data(getAs(token, "/cnc/charge/" + entry.getString("id")));
        await(() -> ncDownloaded(id, nc));
        // A 1000 ms step slows the mill so that the pause lands while progress still reads 50.
        mill.stepMillis = 1000;
        data(postAs(token, "/cnc/start", body));
        await(() -> "50".equals(milling(id).getJSONObject("processInfo").getString("progress")));

        assertEquals(true, data(postAs(token, "/cnc/pause", body)).getBoolean("data"));
        // After a pause the NC and its queue entry are both at status 3, and the machine is
        // locked.
        await(() -> nc(id, nc).getIntValue("ncStatus") == 3);
        assertEquals(3, milling(id).getJSONObject("inProcess").getIntValue("camQueueStatus"));
        assertEquals(true, equipment(mill).getBoolean("isLocked"));
        // the paused mill holds its NC where it stopped
        Thread.sleep(mill.stepMillis);
        assertEquals("50", milling(id).getJSONObject("processInfo").getString("progress"));

        assertEquals(true, data(postAs(token, "/cnc/reset", body)).getBoolean("data"));
        // Reset takes effect at once: the NC goes back to status 0 without waiting for the mill.
        assertEquals(0, nc(id, nc).getIntValue("ncStatus"));
        // The step is shortened again so the commands that follow finish quickly.
        mill.stepMillis = 50;
        assertEquals(true, data(postAs(token, "/cnc/makeZero", body)).getBoolean("data"));
        for (String action : List.of("loose", "sprayWater", "resetKnife", "axisClean", "bottomClean", "disassembly", "calibration", "resetManipulator")) {
            // Each maintenance route must answer true; the action name is the failure message.
            assertEquals(true, data(getAs(token, "/cnc/" + action + "/" + id)).getBoolean("data"), action);
        }
        // resetManipulator is the last command in the loop, so the test waits for it before
        // reading the command log.
        await(() -> commands(mill, "resetManipulator") == 1);
        // Exactly two clear commands reached the mill, with types u and then n.
        assertEquals(List.of("u", "n"), mill.commands().stream().filter(m -> "clear".equals(m.getString("command")))
                .map(m -> m.getJSONObject("data").getString("type")).toList());
        // the mill reports reset, make zero and the calibration's start and end as maintenance
        String page = "{\"filter\":{\"equipmentId\":\"" + id + "\"},\"current\":1,\"size\":10}";
        await(() -> data(postAs(token, "/cnc/maintainRecordPage", page)).getIntValue("total") == 4);
        await(() -> equipment(mill).getIntValue("equipmentStatus") == 1);
        // the reset gave the held NC up: never finished
        assertEquals(0, nc(id, nc).getIntValue("ncStatus"));
        assertTrue(mill.refused().isEmpty(), mill.refused().toString());
    }

    @Test
    void continuousMillingStartsTheNextLoadedNcByItself() throws Exception {
        MillStandIn mill = newMill();
        String id = connectedMill(mill);
        String page = "{\"filter\":{\"equipmentId\":\"" + id + "\"},\"current\":1,\"size\":10}";
        // This is a station-wide setting. The finally block always switches it off so other tests
        // do not start milling by themselves.
        data(getAs(token, "/cnc/autoMillConfig?alive=true"));
        assertEquals(true, data(getAs(token, "/cnc/queryAutoMillConfig")).getJSONObject("data").getBoolean("alive"));
        try {
            JSONObject a = upload(id, 1, "nc/a-a.nc");
            JSONObject b = upload(id, 2, "nc/a-b.nc");
            data(getAs(token, "/cnc/charge/" + a.getString("id")));
            data(getAs(token, "/cnc/charge/" + b.getString("id")));
            // b must be downloaded before a finishes, or the station could not start b by itself.
            await(() -> ncDownloaded(id, b.getString("currentNcFileId")));
            data(postAs(token, "/cnc/start", start(id, a.getString("id"), a.getString("currentNcFileId"))));
            await(() -> data(postAs(token, "/cnc/cncHistoryList", page)).getIntValue("total") == 2);
            // Only a was started through the route, so the second start command came from the
            // station.
            assertEquals(2, commands(mill, "start"));
            await(() -> equipment(mill).getIntValue("equipmentStatus") == 1);
            assertTrue(mill.refused().isEmpty(), mill.refused().toString());

            // switched off: the next entry is not loaded, so milling stops there until the staff continue
            data(getAs(token, "/cnc/autoMillConfig?alive=false"));
            // d is left uncharged, so continuous milling must stop when it reaches d.
            JSONObject c = upload(id, 3, "nc/a-c.nc");
            upload(id, 4, "nc/a-d.nc");
            JSONObject e = upload(id, 5, "nc/a-e.nc");
            data(getAs(token, "/cnc/charge/" + c.getString("id")));
            data(getAs(token, "/cnc/charge/" + e.getString("id")));
            await(() -> ncDownloaded(id, e.getString("currentNcFileId")));
            data(postAs(token, "/cnc/start", start(id, c.getString("id"), c.getString("currentNcFileId"))));
            await(() -> data(postAs(token, "/cnc/cncHistoryList", page)).getIntValue("total") == 3);
            // The wait gives a wrongly sent automatic start time to arrive before the count is
            // checked.
            Thread.sleep(500);
            assertEquals(3, commands(mill, "start"));
            data(getAs(token, "/cnc/continueMill?serialCode=" + mill.hardwareCode + "&alive=true"));
            await(() -> data(postAs(token, "/cnc/cncHistoryList", page)).getIntValue("total") == 4);
            // The first history row is e's NC, so resuming skipped the uncharged d.
            assertEquals(e.getString("currentNcFileId"), data(postAs(token, "/cnc/cncHistoryList", page)).getJSONArray("data").getJSONObject(0).getString("ncFileId"));
            assertTrue(mill.refused().isEmpty(), mill.refused().toString());
        } finally {
            data(getAs(token, "/cnc/autoMillConfig?alive=false"));
        }
    }

    @Test
    void finishOfAnNcStartedAtTheMachineFinishesItsOrder() throws Exception {
        MillStandIn mill = newMill();
        String id = connectedMill(mill);
        // An order with tech "cam" and one crown model are saved so that a finished NC can update
        // them.
        Order order = new Order();
        order.setTech("cam");
        order.setIsDelete(false);
        orderService.save(order);
        OrderModel crown = new OrderModel();
        crown.setOrderId(order.getId());
        crown.setType(3);
        crown.setPath("cad/11.stl");
        crown.setTooth("11");
        orderModelService.save(crown);

        JSONObject entry = upload(id, 1, "nc/o1.nc");
        String nc = entry.getString("currentNcFileId");
        OrderCamNcFile models = new OrderCamNcFile();
        models.setId(nc);
        models.setModelIdList(List.of(crown.getId()));
        // Only the id and the model list are set, which links the NC file to the crown.
        orderCamNcFileService.updateById(models);
        await(() -> ncDownloaded(id, nc));

        // The mill starts the NC from its own panel, so /cnc/start is never called.
        mill.startOnPanel(Long.parseLong(nc));
        await(() -> nc(id, nc).getIntValue("ncStatus") == 2);
        await(() -> "finish".equals(orderService.getById(order.getId()).getTech()));
        // When the NC finishes, the order's tech becomes "finish" and the crown's cncStatus
        // becomes 2.
        assertEquals(2, orderModelService.getById(crown.getId()).getCncStatus());
        assertTrue(mill.refused().isEmpty(), mill.refused().toString());
    }

    /**
     * Rebuilds the queue order from the station's milling view. The view uses the key toBeProcess,
     * while the mill's pulled queue uses toBeProcessed. The list is copied into an ArrayList
     * because toList is unmodifiable and the running entry is inserted at index 0.
     */
    private List<String> order(String equipmentId) throws Exception {
        JSONObject info = milling(equipmentId);
        List<String> ids = new ArrayList<>(info.getJSONArray("toBeProcess").toJavaList(JSONObject.class).stream().map(q -> q.getString("id")).toList());
        if (info.getJSONObject("inProcess") != null) {
            ids.add(0, info.getJSONObject("inProcess").getString("id"));
        }
        return ids;
    }
}
