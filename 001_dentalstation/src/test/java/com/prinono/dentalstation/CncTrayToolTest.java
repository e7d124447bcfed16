/*
 * Checks how the station tracks a connected mill's material trays (silos) and tools. Each test
 * changes them either through the station's /cnc routes or through posts the mill makes itself,
 * then reads the station's view back. It waits with await whenever the change must reach the mill
 * and come back, and most tests end by checking that none of the mill's posts was refused.
 */
package com.prinono.dentalstation;

import com.alibaba.fastjson.JSONObject;
import com.prinono.dentalstation.frame.model.StateCode;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

import standin.mill.MillStandIn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/** Material trays (silos) and tools of a mill, set from the station and reported by the mill. */
class CncTrayToolTest extends MillTest {

    @Test
    void traysAreLoadedAndUnloadedFromStationAndMill() throws Exception {
        MillStandIn mill = newMill();
        String id = connectedMill(mill);
        // Both entries use silo 1, so only one of them can be charged at a time.
        JSONObject a = upload(id, 1, "nc/t-a.nc");
        JSONObject b = upload(id, 1, "nc/t-b.nc");
        int told = commands(mill, "hasChanged");
        data(getAs(token, "/cnc/charge/" + a.getString("id")));
        assertEquals(true, entry(id, "t-a.nc").getBoolean("isCharge"));
        await(() -> commands(mill, "hasChanged") > told);
        // While a holds silo 1, charging b is refused with SILO_ALREADY.
        assertEquals(StateCode.SILO_ALREADY.code, data(getAs(token, "/cnc/charge/" + b.getString("id"))).getIntValue("code"));

        // autoCharge takes silo 1 from a and gives it to b.
        data(getAs(token, "/cnc/autoCharge/" + b.getString("id")));
        assertEquals(false, entry(id, "t-a.nc").getBoolean("isCharge"));
        assertEquals(true, entry(id, "t-b.nc").getBoolean("isCharge"));
        data(getAs(token, "/cnc/unCharge/" + b.getString("id")));
        assertEquals(false, entry(id, "t-b.nc").getBoolean("isCharge"));

        // loading (any type but 1) and unloading (1) at the machine
        mill.post("reclaimer", JSONObject.parseObject("{\"camId\":" + a.getString("camId") + ",\"type\":2}"));
        assertEquals(true, entry(id, "t-a.nc").getBoolean("isCharge"));
        mill.post("reclaimer", JSONObject.parseObject("{\"camId\":" + a.getString("camId") + ",\"type\":1}"));
        assertEquals(false, entry(id, "t-a.nc").getBoolean("isCharge"));
        assertTrue(mill.refused().isEmpty(), mill.refused().toString());
    }

    @Test
    void trayStateReportedByTheMillShowsInTheStation() throws Exception {
        MillStandIn mill = newMill();
        String id = connectedMill(mill);
        JSONObject silos = data(getAs(token, "/cnc/cncSiloStatus?equipmentId=" + id)).getJSONObject("data");
        assertEquals(mill.hardwareCode, silos.getString("hardwareCode"));
        // The mill reports six silos, and the first one starts out with cncSiloStatus true.
        assertEquals(6, silos.getJSONArray("cncSilo").size());
        assertEquals(true, silos.getJSONArray("cncSilo").getJSONObject(0).getBoolean("cncSiloStatus"));

        assertEquals(true, data(postAs(token, "/cnc/refueling", "{\"equipmentId\":\"" + id + "\",\"start\":2,\"end\":4}")).getBoolean("data"));
        // Integer.valueOf(1).equals handles isRefueling being null before the mill reports it.
        // After refueling from silo 2 to 4, millingSilo reads 2.
        await(() -> Integer.valueOf(1).equals(data(getAs(token, "/cnc/cncSiloStatus?equipmentId=" + id)).getJSONObject("data").getInteger("isRefueling")));
        assertEquals(2, data(getAs(token, "/cnc/cncSiloStatus?equipmentId=" + id)).getJSONObject("data").getIntValue("millingSilo"));

        assertEquals(true, data(getAs(token, "/cnc/clearMillingCode/" + id)).getBoolean("data"));
        // Clearing the milling code turns the first silo's status false once the mill reports
        // back.
        await(() -> !data(getAs(token, "/cnc/cncSiloStatus?equipmentId=" + id)).getJSONObject("data").getJSONArray("cncSilo").getJSONObject(0).getBoolean("cncSiloStatus"));
        assertTrue(mill.refused().isEmpty(), mill.refused().toString());
    }

    @Test
    void toolsAreReportedByTheMillAndSetFromTheStation() throws Exception {
        MillStandIn mill = newMill();
        String id = connectedMill(mill);
        JSONObject knives = data(getAs(token, "/cnc/knives/" + id)).getJSONObject("data");
        assertEquals(4, knives.getJSONArray("knives").size());
        assertEquals(true, knives.getBoolean("autoChange"));

        assertEquals(true, data(postAs(token, "/cnc/setKnives", "{\"equipmentId\":\"" + id
                + "\",\"knives\":[{\"knifeNum\":1,\"spare\":1,\"usedTime\":5,\"serviceLife\":200},{\"knifeNum\":2,\"spare\":0,\"usedTime\":0,\"serviceLife\":300}]}")).getBoolean("data"));
        // the mill takes the set and reports it back
        await(() -> data(getAs(token, "/cnc/knives/" + id)).getJSONObject("data").getJSONArray("knives").size() == 2);
        JSONObject first = data(getAs(token, "/cnc/knives/" + id)).getJSONObject("data").getJSONArray("knives").toJavaList(JSONObject.class)
                .stream().filter(k -> k.getIntValue("knifeNum") == 1).findFirst().orElseThrow();
        // The service life of 200 sent for knife 1 comes back unchanged.
        assertEquals(200, first.getIntValue("serviceLife"));
        assertTrue(mill.refused().isEmpty(), mill.refused().toString());

        // An unknown serial on the device knife route gets code 5001, as on the other device
        // routes.
        JSONObject unknown = data(post("/cnc-device/knives").contentType(MediaType.APPLICATION_JSON).content("{\"hardwareCode\":\"SN-NONE\",\"knives\":[]}"));
        assertEquals(5001, unknown.getIntValue("code"));
    }
}
