/*
 * Tests the CAD design parameter sets through the /cad routes. Saving fills margin defaults only
 * for CAD type 1, and pages are filtered by type. A save with an id updates only the fields sent.
 * A CAD start returns the chosen set, and a deleted set leaves the pages but can still be read by
 * id. page gathers the ids of one type's sets for the membership checks.
 */
package com.prinono.dentalstation;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 11: the CAD design parameter sets. */
class DesignParamTest extends DesignTestSupport {

    /**
     * Asks for up to 100 sets of one CAD type. Because total must equal the rows returned, the
     * check holds only while at most 100 sets of that type exist.
     */
    private List<String> page(int cadType) throws Exception {
        JSONObject reply = post("/cad/pageDesignParam", "{\"current\":1,\"size\":100,\"filter\":{\"cadType\":" + cadType + "}}");
        JSONArray rows = ok(reply);
        assertEquals(rows.size(), reply.getIntValue("total"));
        return rows.toJavaList(JSONObject.class).stream().map(r -> r.getString("id")).toList();
    }

    @Test
    void designParamsAreSavedPagedUsedAndSoftDeleted() throws Exception {
        JSONObject crown = ok(post("/cad/saveDesignParam", "{\"designParamName\":\"Lab crown\",\"cadType\":1,\"gap\":0.04,\"frontTooth\":0.6}"));
        String id = crown.getString("id");
        // New crown sets (CAD type 1) get the margin defaults; other types do not.
        assertEquals(0.15, crown.getDoubleValue("extendOffset"));
        assertEquals(60, crown.getIntValue("marginOffsetAngle"));
        JSONObject exo = ok(post("/cad/saveDesignParam", "{\"designParamName\":\"Exo inlay\",\"cadType\":2}"));
        // The type 2 set gets no extendOffset at all, not even a zero.
        assertNull(exo.get("extendOffset"));
        assertTrue(page(1).contains(id));
        assertFalse(page(1).contains(exo.getString("id")));

        JSONObject read = ok(get("/cad/getDesignParamById?id={id}", id));
        // Numbers come back as their decimal text, so 0.6 and 0.04 are compared as strings.
        assertEquals("0.6", read.getString("frontTooth"));
        assertEquals("0.04", read.getString("gap"));
        // This update sends only name and type; the gap of 0.04 read back below shows that fields
        // left out keep their stored values.
        ok(post("/cad/saveDesignParam", "{\"id\":\"" + id + "\",\"designParamName\":\"Lab crown 2\",\"cadType\":1}"));
        read = ok(get("/cad/getDesignParamById?id={id}", id));
        assertEquals("Lab crown 2", read.getString("designParamName"));
        assertEquals("0.04", read.getString("gap"));

        // A CAD start with the set hands it to the CAD program.
        String orderId = newOrder("design", "11");
        // The start sends the set's id with the scan path, workspace and REGISTRY entries; the
        // reply carries the whole set under designParam.
        JSONObject start = ok(post("/cad/startCad", "{\"orderId\":\"" + orderId + "\",\"cadType\":1,\"scanSourcePath\":\"C:/ws/scan/\","
                + "\"workspace\":\"C:/ws/\",\"startVersion\":\"3.0\",\"designParamId\":\"" + id + "\"," + REGISTRY + "}"));
        assertEquals("Lab crown 2", start.getJSONObject("designParam").getString("designParamName"));

        // Deletion is a GET route, and it only hides the set from pages: reading by id still
        // returns it with its last name.
        ok(get("/cad/deleteDesignParamById?id={id}", id));
        assertFalse(page(1).contains(id));
        assertEquals("Lab crown 2", ((JSONObject) ok(get("/cad/getDesignParamById?id={id}", id))).getString("designParamName"));
    }
}
