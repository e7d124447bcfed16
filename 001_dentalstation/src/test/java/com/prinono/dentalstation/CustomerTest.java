/*
 * Runs the customer routes end to end under the admin token. It covers refusal of a duplicate
 * name, an id sent by the client being ignored, paging, reading by id and marking one customer as
 * default. It also checks that renaming a customer renames it on an existing order and sets that
 * order's backup status from 2 to 1, and that a deleted customer reads back with no data.
 * OrderService writes the backup status straight into the store, which no route used here offers.
 */
package com.prinono.dentalstation;

import com.alibaba.fastjson.JSONArray;
import com.prinono.dentalstation.service.OrderService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

class CustomerTest extends StationTest {

    @Autowired
    OrderService orderService;

    @Test
    void customersAreKeptAndRenamedOnTheirOrders() throws Exception {
        String t = adminToken();
        // The nanoTime suffix keeps names unique across runs, since a second save with a name
        // already taken is refused.
        String a = "Smile Dental " + System.nanoTime();
        String b = "Bright Clinic " + System.nanoTime();
        assertThat(body(postAs(t, "/customer/save", "{\"customerName\":\"" + a + "\"}")).getInteger("code")).isEqualTo(200);
        assertThat(body(postAs(t, "/customer/save", "{\"customerName\":\"" + b + "\",\"id\":\"999999\"}")).getInteger("code")).isEqualTo(200);
        // Saving a's name again gives code 1005 instead of 200.
        assertThat(body(postAs(t, "/customer/save", "{\"customerName\":\"" + a + "\"}")).getInteger("code")).isEqualTo(1005);

        String idA = idOf(body(getAs(t, "/customer/list")).getJSONArray("data"), a);
        String idB = idOf(body(getAs(t, "/customer/list")).getJSONArray("data"), b);
        // The id 999999 sent with b was not kept; the store assigned its own.
        assertThat(idB).isNotEqualTo("999999");
        com.alibaba.fastjson.JSONObject page = body(postAs(t, "/customer/page", "{\"current\":1,\"size\":2}"));
        assertThat(page.getJSONArray("data").toString()).contains(a, b);
        // total counts every customer, not just the two rows of this page, so a, b and at least
        // one earlier customer make it three or more.
        assertThat(page.getLong("total")).isGreaterThanOrEqualTo(3);
        assertThat(body(getAs(t, "/customer/{id}", idA)).getJSONObject("data").getString("customerName")).isEqualTo(a);

        // This route takes the id as a request parameter, not a JSON body. Afterwards a heads the
        // list and is the only customer flagged default.
        body(post("/customer/setIsDefaultById").param("id", idA).header("token", t));
        JSONArray list = body(getAs(t, "/customer/list")).getJSONArray("data");
        assertThat(list.getJSONObject(0).getString("id")).isEqualTo(idA);
        assertThat(list.stream().filter(c -> Boolean.TRUE.equals(((com.alibaba.fastjson.JSONObject) c).getBoolean("isDefault")))).hasSize(1);

        String order = body(postAs(t, "/order/saveBaseOrder", "{\"customerId\":\"" + idA + "\",\"customerName\":\"" + a + "\",\"patientName\":\"P1\"}")).getString("data");
        // Status 2 is written directly so that the rename below can be seen to move it to 1.
        orderService.lambdaUpdate().set(com.prinono.dentalstation.entity.entity.mongo.Order::getBackupStatus, 2)
                .eq(com.prinono.dentalstation.entity.entity.mongo.Order::getId, order).update();
        assertThat(body(postAs(t, "/customer/update", "{\"id\":\"" + idA + "\",\"customerName\":\"" + a + " Ltd\"}")).getInteger("code")).isEqualTo(200);
        assertThat(body(getAs(t, "/order/getBaseOrder/{id}", order)).getJSONObject("data").getString("customerName")).isEqualTo(a + " Ltd");
        assertThat(orderService.getById(order).getBackupStatus()).isEqualTo(1);

        body(delete("/customer/delete").param("id", idB).header("token", t));
        assertThat(body(getAs(t, "/customer/{id}", idB)).get("data")).isNull();
        // Gives the default flag back to customer "1", so later tests start from the same default
        // customer.
        body(post("/customer/setIsDefaultById").param("id", "1").header("token", t));
    }

    /**
     * Throws NoSuchElementException, failing the test, when no customer in the list has this exact
     * name.
     */
    private static String idOf(JSONArray list, String name) {
        return list.stream().map(o -> (com.alibaba.fastjson.JSONObject) o).filter(o -> name.equals(o.getString("customerName")))
                .findFirst().orElseThrow().getString("id");
    }
}
