/*
 * Tests creating, updating and reading orders through the order routes. A new order is stored with
 * its teeth, logged, and pushed to staff listeners. Lab order numbers are checked for reuse,
 * including numbers held by soft-deleted orders. The older base-order routes save and edit the
 * order fields, and a separate call sets the style units. unique() gives each test its own lab
 * numbers so runs do not collide with earlier data.
 */
package com.prinono.dentalstation;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

/** Job 1: create, edit and read an order. */
class OrderEditTest extends OrderTestSupport {

    @Test
    void orderWithTwoTeethIsSavedPushedAndReadBack() throws Exception {
        String lab = unique("L");
        String id;
        try (Staff staff = new Staff()) {
            id = newOrder(lab, "16", "26");
            // Creating the order sends a new_order_scanner push whose body ids contain only this
            // order.
            JSONObject push = staff.next("new_order_scanner");
            assertThat(strings(push.getJSONObject("body").getJSONArray("ids"))).containsExactly(id);
        }
        JSONObject detail = detail(id);
        assertThat(detail.getString("labOrderNum")).isEqualTo(lab);
        assertThat(detail.getString("tech")).isEqualTo("scan");
        // A new scan-stage order starts with scanStatus 0. The base-order test below shows 1 for
        // an order created at the design step.
        assertThat(detail.getIntValue("scanStatus")).isZero();
        assertThat(detail.getJSONArray("styleUnitList")).extracting(u -> ((JSONObject) u).getString("tooth")).containsExactlyInAnyOrder("16", "26");
        assertThat(detail.getBoolean("isExpatriating")).isFalse();
        assertThat(get("/order/optList/{id}", id).getJSONArray("data")).extracting(o -> ((JSONObject) o).getString("operateType"))
                .containsExactly("order_create");
        // For a fresh scan order, softwareReady names only the scanner.
        assertThat(strings(get("/order/softwareReady/{id}", id).getJSONArray("data"))).containsExactly("scanner");
        assertThat(strings(get("/order/usedCustomerList").getJSONArray("data"))).contains("Smile Clinic");
    }

    @Test
    void labOrderNumberAlreadyUsedByAnotherOrderIsReported() throws Exception {
        String lab = unique("DUP");
        String id = newOrder(lab, "11");
        // The check is true when another order holds the number. Passing the order's own id leaves
        // that order out, so editing an order does not flag its own number.
        assertThat(post("/order/checkLabOrderNum", JSONObject.parseObject("{\"labOrderNum\":\"" + lab + "\"}")).getBoolean("data")).isTrue();
        assertThat(post("/order/checkLabOrderNum", JSONObject.parseObject("{\"labOrderNum\":\"" + lab + "\",\"orderId\":\"" + id + "\"}"))
                .getBoolean("data")).isFalse();
        assertThat(post("/order/checkLabOrderNum", JSONObject.parseObject("{\"labOrderNum\":\"" + unique("FREE") + "\"}")).getBoolean("data")).isFalse();
        // a soft-deleted order still holds its number
        delete("/order/logicDelete/" + id, null);
        assertThat(post("/order/checkLabOrderNum", JSONObject.parseObject("{\"labOrderNum\":\"" + lab + "\"}")).getBoolean("data")).isTrue();
    }

    @Test
    void updateReplacesTeethAndFieldsAndPushesByStage() throws Exception {
        String id = newOrder(unique("U"), "11", "12");
        // The new body has a new lab number, a new customer and the single tooth 21, which replace
        // teeth 11 and 12 entirely.
        JSONObject body = orderBody(unique("U2"), "Bright Dental", "21");
        body.put("id", id);
        body.put("labMemo", "shade A2");
        body.put("orderPictureList", List.of("pic/1.png", "pic/2.png"));
        body.put("xRayList", List.of("x/1.png"));
        try (Staff staff = new Staff()) {
            assertThat(post("/order/updateOrder", body).getString("data")).isEqualTo(id);
            // Updating a scan-stage order pushes new_order_scanner again, with only this id.
            assertThat(strings(staff.next("new_order_scanner").getJSONObject("body").getJSONArray("ids"))).containsExactly(id);
        }
        JSONObject detail = detail(id);
        assertThat(detail.getString("labOrderNum")).isEqualTo(body.getString("labOrderNum"));
        assertThat(detail.getString("customerName")).isEqualTo("Bright Dental");
        assertThat(detail.getString("labMemo")).isEqualTo("shade A2");
        assertThat(strings(detail.getJSONArray("orderPictureList"))).containsExactly("pic/1.png", "pic/2.png");
        assertThat(strings(detail.getJSONArray("xRayList"))).containsExactly("x/1.png");
        assertThat(detail.getJSONArray("styleUnitList")).extracting(u -> ((JSONObject) u).getString("tooth")).containsExactly("21");
        // The log is newest first, so the update comes before the create.
        assertThat(get("/order/optList/{id}", id).getJSONArray("data")).extracting(o -> ((JSONObject) o).getString("operateType"))
                .containsExactly("order_update", "order_create");
        // an unknown order cannot be edited
        body.put("id", "000000000000000000000000");
        assertThat(post("/order/updateOrder", body).getIntValue("code")).isNotEqualTo(200);
    }

    @Test
    void olderBaseOrderRoutesSaveEditAndCoverStyleUnits() throws Exception {
        String lab = unique("B");
        JSONObject base = JSONObject.parseObject("{\"labOrderNum\":\"" + lab + "\",\"customerName\":\"Old Clinic\",\"orderType\":0,"
                + "\"createTech\":\"design\",\"patientPicture\":\"p.png\",\"cbctList\":[\"c1.dcm\"]}");
        // saveBaseOrder returns the new id as data. The createTech field in the body comes back as
        // tech when read.
        String id = post("/order/saveBaseOrder", base).getString("data");
        JSONObject read = get("/order/getBaseOrder/{id}", id).getJSONObject("data");
        assertThat(read.getString("tech")).isEqualTo("design");
        // an order made at the design step needs no scan
        assertThat(read.getIntValue("scanStatus")).isEqualTo(1);
        assertThat(read.getString("patientPicture")).isEqualTo("p.png");
        assertThat(strings(read.getJSONArray("cbctList"))).containsExactly("c1.dcm");

        base.put("id", id);
        base.put("boxNum", "B-7");
        // cbctList is dropped from the update body, and the read afterwards shows it cleared, so a
        // field missing from the update is not kept.
        base.remove("cbctList");
        post("/order/updateBaseOrder", base);
        read = get("/order/getBaseOrder/{id}", id).getJSONObject("data");
        assertThat(read.getString("boxNum")).isEqualTo("B-7");
        assertThat(read.get("cbctList")).isNull();

        // Each tooth entry carries its own orderId. The cover call leaves exactly 36 and 37 and
        // copies orderType 1 onto the order.
        JSONObject attach = JSONObject.parseObject("{\"orderType\":1,\"toothList\":[{\"orderId\":\"" + id + "\",\"tooth\":\"36\",\"styleType\":2},"
                + "{\"orderId\":\"" + id + "\",\"tooth\":\"37\",\"styleType\":2}]}");
        post("/order/coverSaveStyleUnit", attach);
        JSONArray units = get("/order/getStyleUnitList/{id}", id).getJSONArray("data");
        assertThat(units).extracting(u -> ((JSONObject) u).getString("tooth")).containsExactlyInAnyOrder("36", "37");
        assertThat(get("/order/getBaseOrder/{id}", id).getJSONObject("data").getIntValue("orderType")).isEqualTo(1);

        assertThat(get("/order/getBaseOrder/{id}", "000000000000000000000000").getIntValue("code")).isNotEqualTo(200);
    }
}
