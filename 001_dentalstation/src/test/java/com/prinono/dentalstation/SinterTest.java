/*
 * Stores four models of order sinter with known weights, then asks /sinter/matchTeeth for models
 * inside a weight window. For weight 7.5 and diff 0.3, only 7.52 and 7.31 fall inside, at 0.02 and
 * 0.19 off, while 7.9 is 0.4 off and 11 is 3.5 off. They come back nearest first, with diffWeight
 * given to four decimals. A query for 11 with diff 1 finds only the exact 11 model, reported as
 * 0.0000.
 */
package com.prinono.dentalstation;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.prinono.dentalstation.entity.entity.mongo.OrderModel;
import com.prinono.dentalstation.service.OrderModelService;
import com.prinono.dentalstation.util.DateUtil;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** A weighed sintered crown is matched to the orders' models by their computed weight. */
class SinterTest extends StationTest {

    @Autowired
    private OrderModelService orderModelService;

    @Test
    void weighedCrownMatchesModelsByWeight() throws Exception {
        for (String weight : List.of("7.31", "7.52", "7.9", "11")) {
            OrderModel model = new OrderModel();
            model.setOrderId("sinter");
            // The tooth is "2" followed by the weight string's length, so 7.31 and 7.52 get 24,
            // 7.9 gets 23 and 11 gets 22.
            model.setTooth("2" + weight.length());
            model.setWeight(new BigDecimal(weight));
            // Created now, so the one-day dayCount window of the first query takes them in.
            model.setGmtCreate(DateUtil.nowByStamp());
            orderModelService.save(model);
        }
        String token = adminToken();
        JSONObject page = JSON.parseObject(mvc.perform(postAs(token, "/sinter/matchTeeth",
                "{\"filter\":{\"weight\":7.5,\"diff\":0.3,\"dayCount\":1},\"current\":1,\"size\":10}")).andReturn().getResponse().getContentAsString());
        assertEquals(2, page.getIntValue("total"));
        assertEquals(List.of("0.0200", "0.1900"), page.getJSONArray("data").toJavaList(JSONObject.class).stream().map(m -> m.getString("diffWeight")).toList());

        page = JSON.parseObject(mvc.perform(postAs(token, "/sinter/matchTeeth",
                "{\"filter\":{\"weight\":11,\"diff\":1},\"current\":1,\"size\":10}")).andReturn().getResponse().getContentAsString());
        assertEquals(List.of("0.0000"), page.getJSONArray("data").toJavaList(JSONObject.class).stream().map(m -> m.getString("diffWeight")).toList());
    }
}
