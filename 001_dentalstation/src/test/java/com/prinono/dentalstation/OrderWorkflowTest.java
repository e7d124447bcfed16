/*
 * Drives orders forward and back through the workflow stages and checks the effects in the detail,
 * the list row, the operation log and the websocket notice. Where a state can't be reached through
 * endpoints here, the test writes it directly: stage() overwrites only the order's tech field,
 * operations.record logs a cad_end, cadModel stores a design, and queuedNcFile stores mill and CAM
 * records, which the test removes once it is done. The AI crown test creates one new order per
 * tooth set and asks the check endpoint about it.
 */
package com.prinono.dentalstation;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.prinono.dentalstation.entity.entity.mongo.CamQueue;
import com.prinono.dentalstation.entity.entity.mongo.Equipment;
import com.prinono.dentalstation.entity.entity.mongo.OrderCam;
import com.prinono.dentalstation.entity.entity.mongo.OrderCamNcFile;
import com.prinono.dentalstation.entity.entity.mongo.OrderModel;
import com.prinono.dentalstation.entity.entity.mongo.strategy.StrategyMachineConfig;
import com.prinono.dentalstation.repository.StrategyMachineConfigRepository;
import com.prinono.dentalstation.service.OrderOperationService;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

import static org.assertj.core.api.Assertions.assertThat;

/** Job 4: workflow stage control (finish, go back and its warnings, AI crown eligibility). */
class OrderWorkflowTest extends OrderTestSupport {

    @Autowired
    MongoTemplate mongo;

    @Autowired
    OrderOperationService operations;

    @Autowired
    StrategyMachineConfigRepository machines;

    /**
     * Every go-back gives the same reason, and the operation-log assertion checks for exactly that
     * text.
     */
    JSONObject goBack(String orderId, String tech) throws Exception {
        return post("/order/orderTechGoBack", Map.of("orderId", orderId, "tech", tech, "goBackReason", "margin unclear"));
    }

    /**
     * Changes only the tech field of the order document with that _id, so no status or model data
     * is touched, unlike the go-back and finish endpoints.
     */
    void stage(String orderId, String tech) {
        mongo.updateFirst(Query.query(Criteria.where("_id").is(orderId)), Update.update("tech", tech), "order");
    }

    @Test
    void scannedOrderIsSentBackToScanThenFinished() throws Exception {
        String id = newOrder(unique("W"), "16");
        // After the scan completes the order sits at design, so scan is the only earlier stage
        // offered.
        scanned(id, new byte[]{1});
        assertThat(strings(get("/order/goBackTechList/{id}", id).getJSONArray("data"))).containsExactly("scan");
        JSONArray back = get("/order/orderBackTechList?orderId=" + id).getJSONArray("data");
        assertThat(back).hasSize(1);
        assertThat(back.getJSONObject(0).getString("tech")).isEqualTo("scan");
        // The back list carries the name of the staff member who finished that stage; it is
        // checked against the list row after the go-back.
        assertThat(back.getJSONObject(0).getString("staffName")).isNotBlank();

        assertThat(goBack(id, "scan").getIntValue("code")).isEqualTo(200);
        JSONObject detail = detail(id);
        assertThat(detail.getString("tech")).isEqualTo("scan");
        // Going back to scan resets scanStatus to 0, as well as moving tech.
        assertThat(detail.getIntValue("scanStatus")).isZero();
        JSONObject row = listed(id, false);
        assertThat(row.getBoolean("isGoBack")).isTrue();
        assertThat(row.getString("goBackStaffName")).isEqualTo(back.getJSONObject(0).getString("staffName"));
        // The first log entry is the go-back, recorded as going from design to scan.
        JSONObject op = get("/order/optList/{id}", id).getJSONArray("data").getJSONObject(0);
        assertThat(op.getInnerMap()).containsAllEntriesOf(Map.of("operateType", "tech_go_back", "goBackFromTech", "design",
                "goBackToTech", "scan", "goBackReason", "margin unclear"));

        // The socket is opened before the finish call so the finish notice can't arrive before
        // anyone is listening.
        try (Staff staff = new Staff()) {
            get("/order/orderFinish?orderId=" + id);
            assertThat(strings(staff.next("new_order_finish").getJSONObject("body").getJSONArray("ids"))).containsExactly(id);
        }
        assertThat(detail(id).getString("tech")).isEqualTo("finish");
        // Finishing clears the go-back flag that the earlier go-back set.
        assertThat(listed(id, false).getBooleanValue("isGoBack")).isFalse();
        // A finished order offers every earlier stage in workflow order.
        assertThat(strings(get("/order/goBackTechList/{id}", id).getJSONArray("data"))).containsExactly("scan", "design", "processing", "processed");
    }

    @Test
    void goingBackMustTargetAnEarlierStage() throws Exception {
        String id = newOrder(unique("W"), "16");
        // Both the current stage and a later one are refused.
        assertThat(goBack(id, "scan").getIntValue("code")).isNotEqualTo(200);
        assertThat(goBack(id, "design").getIntValue("code")).isNotEqualTo(200);
        assertThat(goBack("000000000000000000000000", "scan").getIntValue("code")).isNotEqualTo(200);
        // The refused calls leave the order at scan.
        assertThat(detail(id).getString("tech")).isEqualTo("scan");
        assertThat(get("/order/goBackTechList/{id}", id).getJSONArray("data")).isEmpty();
        // nothing finished yet: nothing to go back to
        assertThat(get("/order/orderBackTechList?orderId=" + id).getJSONArray("data")).isEmpty();
        // a finished order without any record may still go back to scan
        get("/order/orderFinish?orderId=" + id);
        assertThat(get("/order/orderBackTechList?orderId=" + id).getJSONArray("data")).extracting(t -> ((JSONObject) t).getString("tech"))
                .containsExactly("scan");
    }

    @Test
    void goBackNamesWhoLastFinishedTheStage() throws Exception {
        // The second staff member gets a unique job number, and a token from /login/token
        // directly, because token() only ever holds the administrator's.
        String other = unique("J");
        post("/staff/save", Map.of("jobNumber", other, "staffName", "Second Scanner", "password", "pw"));
        String otherToken = JSONObject.parseObject(mvc.perform(org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post("/login/token")
                .contentType("application/json").content("{\"jobNumber\":\"" + other + "\",\"password\":\"pw\"}")).andReturn().getResponse().getContentAsString())
                .getString("data");
        String id = newOrder(unique("W"), "16");
        scanned(id, new byte[]{1});
        goBack(id, "scan");
        // the second staff member scans again
        as(otherToken, org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post("/task/getFileTask").contentType("application/json")
                .content("{\"taskType\":\"scanUpload\",\"orderId\":\"" + id + "\",\"outputPath\":\"D:/o\",\"uploadFiles\":[{\"folder\":{\"folderName\":\"s2\"}}]}"));
        assertThat(get("/order/orderBackTechList?orderId=" + id).getJSONArray("data").getJSONObject(0).getString("staffName")).isEqualTo("Second Scanner");
        goBack(id, "scan");
        // After the second go-back the list row names the staff member who last handled scan.
        assertThat(listed(id, false).getString("goBackStaffName")).isEqualTo("Second Scanner");
    }

    @Test
    void goingBackFromProcessingDropsTheDesignAndWarnsOfQueuedNcFiles() throws Exception {
        // Two teeth are ordered but only 16 gets a design model, so only 16 can appear in an NC
        // file.
        String id = newOrder(unique("W"), "16", "26");
        scanned(id, new byte[]{1});
        OrderModel crown = cadModel(id, "16");
        // The cad_end record makes design count as finished, so it appears in the back list ahead
        // of scan.
        operations.record(id, "cad_end", get("/staff/my").getJSONObject("data").getString("id"));
        stage(id, "processing");
        assertThat(get("/order/orderBackTechList?orderId=" + id).getJSONArray("data")).extracting(t -> ((JSONObject) t).getString("tech"))
                .containsExactly("design", "scan");

        Map<String, String> toDesign = Map.of("orderId", id, "tech", "design");
        // With no NC file queued yet the warning field is absent.
        assertThat(post("/order/orderTechGoBackWarning", toDesign).getJSONObject("data").get("warning")).isNull();
        // The list holds mill, cam, nc, queue and machine in that order, so index 1 is the cam.
        List<Object> queued = queuedNcFile(crown);
        String camId = ((OrderCam) queued.get(1)).getId();
        JSONObject warning = post("/order/orderTechGoBackWarning", toDesign).getJSONObject("data");
        assertThat(warning.getIntValue("warning")).isEqualTo(1);
        JSONObject nc = warning.getJSONArray("ncList").getJSONObject(0);
        // Each entry joins the NC file to its cam, mill and silo, and every value comes from
        // queuedNcFile.
        assertThat(nc.getInnerMap()).containsAllEntriesOf(Map.of("camId", camId, "camName", "Cam " + camId, "equipmentName", "Mill A", "silo", 3, "ncName", "16.nc"));
        // from design no processing stage is passed on the way back: no warning
        stage(id, "design");
        assertThat(post("/order/orderTechGoBackWarning", Map.of("orderId", id, "tech", "scan")).getJSONObject("data").get("warning")).isNull();
        stage(id, "processing");

        // Going back from processing to design clears cadStatus and drops the type 3 design model,
        // leaving only the type 1 model, and cam is no longer reported as ready.
        goBack(id, "design");
        assertThat(detail(id).getString("tech")).isEqualTo("design");
        assertThat(detail(id).getIntValue("cadStatus")).isZero();
        JSONArray models = get("/order/orderModelList/{id}", id).getJSONArray("data");
        assertThat(models).extracting(m -> ((JSONObject) m).getIntValue("type")).containsExactly(1);
        assertThat(strings(get("/order/softwareReady/{id}", id).getJSONArray("data"))).doesNotContain("cam");
        // Removes the five stored records in the order queuedNcFile returned them.
        queued.forEach(mongo::remove);
    }

    @Test
    void goingBackFromFinishToProcessingKeepsTheDesignForARedo() throws Exception {
        String id = newOrder(unique("W"), "16");
        // This order is never scanned; the model alone is enough for going back from finish.
        OrderModel crown = cadModel(id, "16");
        get("/order/orderFinish?orderId=" + id);
        // Going back from finish to processing keeps the model, resets camStatus to 0 and marks it
        // with redoModel 1.
        goBack(id, "processing");
        OrderModel redo = orderModels.getById(crown.getId());
        assertThat(redo.getIsDelete()).isFalse();
        assertThat(redo.getCamStatus()).isZero();
        assertThat(redo.getRedoModel()).isEqualTo(1);
        assertThat(detail(id).getString("tech")).isEqualTo("processing");
        // The row names no staff here, whereas going back to scan after a recorded scan did.
        assertThat(listed(id, false).getString("goBackStaffName")).isNull();
    }

    @Test
    void aiCrownTakesOneOrTwoFullCrownsOnFirstMolarsNotOpposite() throws Exception {
        // Cases traced: 16 alone, 16 with 26 and 16 with 36 pass; 16 with 46, 36 with 26, 11 alone
        // and any three teeth fail.
        assertThat(aiCrown("16")).isTrue();
        assertThat(aiCrown("16", "26")).isTrue();
        assertThat(aiCrown("16", "36")).isTrue();
        assertThat(aiCrown("16", "46")).isFalse();
        assertThat(aiCrown("36", "26")).isFalse();
        assertThat(aiCrown("11")).isFalse();
        assertThat(aiCrown("16", "26", "36")).isFalse();
        String inlay = newOrder(unique("AI"), "16");
        // The update rewrites the only unit as styleType 7, and that order is then not eligible.
        post("/order/updateOrder", Map.of("id", inlay, "labOrderNum", unique("AI"), "styleUnitList", List.of(Map.of("tooth", "16", "styleType", 7))));
        assertThat(get("/order/checkAiCrown/{id}", inlay).getBoolean("data")).isFalse();
    }

    private boolean aiCrown(String... teeth) throws Exception {
        // Each call saves a new order with a fresh lab number, so the cases don't affect one
        // another.
        return get("/order/checkAiCrown/{id}", newOrder(unique("AI"), teeth)).getBoolean("data");
    }

    /** An NC file of the crown waiting in a mill's queue, as the CAM job leaves it (removed again by the test). */
    private List<Object> queuedNcFile(OrderModel crown) {
        StrategyMachineConfig machine = new StrategyMachineConfig();
        machine.setType("P53DC");
        machine.setName("P53DC");
        // Saved through the repository so it receives an id, which the cam then refers to.
        machines.save(machine);
        Equipment mill = new Equipment();
        mill.setId(unique("eq"));
        mill.setName("Mill A");
        mongo.save(mill);
        OrderCam cam = new OrderCam();
        cam.setId(unique("cam"));
        cam.setCamName("Cam " + cam.getId());
        cam.setStrategyMachineId(machine.getId());
        cam.setSilo(3);
        mongo.save(cam);
        // The NC file refers to the crown's model id and the mill, with ncStatus 0, the state in
        // which the go-back warning reports it.
        OrderCamNcFile nc = new OrderCamNcFile();
        nc.setId(unique("nc"));
        nc.setCamId(cam.getId());
        nc.setName("16.nc");
        nc.setModelIdList(List.of(crown.getId()));
        nc.setNcStatus(0);
        nc.setIsNotSpecified(false);
        nc.setEquipmentId(mill.getId());
        mongo.save(nc);
        // A queue entry links the cam to the same mill.
        CamQueue queue = new CamQueue();
        queue.setId(unique("q"));
        queue.setCamId(cam.getId());
        queue.setEquipmentId(mill.getId());
        mongo.save(queue);
        return List.of(mill, cam, nc, queue, machine);
    }
}
