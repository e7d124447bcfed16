/*
 * Checks the station's settings and menu endpoints through MockMvc, each time reading a value,
 * changing it and reading it back. Many requests are also sent with a remote client address
 * through remote(), and the station must answer code 1052 and leave the stored values as they
 * were. The generic and auto-clean values changed here are written back to their starting values
 * at the end, because the stored configuration is shared with later tests.
 */
package com.prinono.dentalstation;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.prinono.dentalstation.entity.entity.mongo.OrderModel;
import com.prinono.dentalstation.service.OrderModelService;
import com.prinono.dentalstation.service.ServerDynamicConfigService;
import com.prinono.dentalstation.util.DateUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/** Station settings (generic, auto clean, order storage paths) and the client menus. */
class SettingsTest extends StationTest {

    /**
     * Used to create CAM models directly and to read their isDelete flag after a clean.
     */
    @Autowired
    OrderModelService orderModelService;

    /**
     * Supplies the server id that names the per-server folder under the clean workspace.
     */
    @Autowired
    ServerDynamicConfigService serverDynamicConfigService;

    @Test
    void genericAndAutoCleanSettingsAreKept() throws Exception {
        JSONObject generic = body(get("/common/getGenericConfig")).getJSONObject("data");
        assertThat(generic.getBoolean("isAutoOrderNumber")).isFalse();
        // A remote caller is refused with 1052; the local update that follows is the one that
        // turns isAutoOrderNumber on.
        assertThat(body(remote(json("/common/updateGenericConfig", "{\"id\":\"" + generic.getString("id") + "\",\"isAutoOrderNumber\":true}"))).getInteger("code")).isEqualTo(1052);
        body(json("/common/updateGenericConfig", "{\"id\":\"" + generic.getString("id") + "\",\"isAutoOrderNumber\":true}"));
        assertThat(body(get("/common/getGenericConfig")).getJSONObject("data").getBoolean("isAutoOrderNumber")).isTrue();
        // Switched back to false so later tests see the default again.
        body(json("/common/updateGenericConfig", "{\"id\":\"" + generic.getString("id") + "\",\"isAutoOrderNumber\":false}"));

        JSONObject clean = body(get("/common/getAutoCleanConfig")).getJSONObject("data");
        assertThat(clean.getInteger("cadModelDay")).isEqualTo(30);
        // Only cadModelDay and isStart are sent, and scannerTempDay keeps its 30, so the update
        // touches only the fields it is given.
        body(json("/common/updateAutoCleanConfig", "{\"id\":\"" + clean.getString("id") + "\",\"cadModelDay\":7,\"isStart\":true}"));
        JSONObject changed = body(get("/common/getAutoCleanConfig")).getJSONObject("data");
        assertThat(changed.getInteger("cadModelDay")).isEqualTo(7);
        assertThat(changed.getBoolean("isStart")).isTrue();
        assertThat(changed.getInteger("scannerTempDay")).isEqualTo(30);
        body(json("/common/updateAutoCleanConfig", "{\"id\":\"" + clean.getString("id") + "\",\"cadModelDay\":30,\"isStart\":false}"));
    }

    @Test
    void cleanCamModelDropsOldMilledModelsAndTheirFiles() throws Exception {
        // A fresh temp directory is set as the clean workspace, so the only files the clean can
        // reach are the ones made here.
        File workspace = Files.createTempDirectory("ws").toFile();
        String cleanId = body(get("/common/getAutoCleanConfig")).getJSONObject("data").getString("id");
        body(json("/common/updateAutoCleanConfig", "{\"id\":\"" + cleanId + "\",\"workspace\":\"" + workspace + "\"}"));
        // old and recent both have camStatus 2 but are 40 and 2 days old; unmilled is 40 days old
        // with camStatus 1. With days=30 only old should be cleaned.
        OrderModel old = model(40, 2);
        OrderModel recent = model(2, 2);
        OrderModel unmilled = model(40, 1);
        // Files sit at workspace/<serverId>/GlobalData/CamModel/<modelId>.zip; only old gets a
        // file, which the clean must delete.
        File dir = new File(workspace, serverDynamicConfigService.getServerId() + "/GlobalData/CamModel");
        dir.mkdirs();
        File oldFile = new File(dir, old.getId() + ".zip");
        Files.writeString(oldFile.toPath(), "nc");

        // The remote call is refused and old is still not deleted, so the local call below is the
        // one that acts.
        assertThat(body(remote(get("/common/cleanCamModel").param("days", "30"))).getInteger("code")).isEqualTo(1052);
        assertThat(orderModelService.getById(old.getId()).getIsDelete()).isFalse();
        assertThat(body(get("/common/cleanCamModel").param("days", "30")).getInteger("code")).isEqualTo(200);
        assertThat(orderModelService.getById(old.getId()).getIsDelete()).isTrue();
        assertThat(orderModelService.getById(recent.getId()).getIsDelete()).isFalse();
        assertThat(orderModelService.getById(unmilled.getId()).getIsDelete()).isFalse();
        assertThat(oldFile).doesNotExist();
    }

    @Test
    void orderStoragePathsAreLocalOnlyAndAtMostTwo() throws Exception {
        JSONArray defaults = body(info()).getJSONArray("data");
        assertThat(defaults).hasSize(2);
        // info() sends the workspace with a backslash after the drive, and the first default comes
        // back as D:/lab/Order, with a forward slash and /Order added.
        assertThat(defaults.getJSONObject(0).getString("orderWorkspace")).isEqualTo("D:/lab/Order");
        // An empty workspace is answered with code 500.
        assertThat(body(json("/common/getOrderStoragePathConfig", "{\"workspace\":\"\"}")).getInteger("code")).isEqualTo(500);
        assertThat(body(remote(info())).getInteger("code")).isEqualTo(1052);

        String two = "[{\"isJewelry\":false,\"orderWorkspace\":\"D:/lab/Order\",\"fields\":[\"labOrderNum\"]},{\"isJewelry\":true,\"orderWorkspace\":\"E:/gold\"}]";
        assertThat(body(remote(json("/common/saveBathOrderStoragePathConfig", two))).getInteger("code")).isEqualTo(1052);
        body(json("/common/saveBathOrderStoragePathConfig", two));
        JSONArray saved = body(info()).getJSONArray("data");
        assertThat(saved.toString()).contains("E:/gold", "labOrderNum");
        // Saving with the id of the second entry updates it in place, so F:/gold replaces E:/gold
        // rather than adding a third path.
        body(json("/common/saveBathOrderStoragePathConfig", "[{\"id\":" + saved.getJSONObject(1).getInteger("id") + ",\"isJewelry\":true,\"orderWorkspace\":\"F:/gold\"}]"));
        assertThat(body(info()).getJSONArray("data").toString()).contains("F:/gold").doesNotContain("E:/gold");
        // Three entries are refused with code 2017; after that call the listing no longer holds
        // F:/gold.
        assertThat(body(json("/common/saveBathOrderStoragePathConfig", "[{},{},{}]")).getInteger("code")).isEqualTo(2017);
        assertThat(body(info()).getJSONArray("data").toString()).doesNotContain("F:/gold");
    }

    @Test
    void menusAreLocalOnlyAndFollowInstalledProducts() throws Exception {
        JSONArray menus = body(get("/menu/getMenus")).getJSONArray("data");
        assertThat(menus.stream().map(m -> ((JSONObject) m).getString("code"))).contains("scan", "cad", "cam", "cnc", "weigh", "receive_order");
        assertThat(body(remote(get("/menu/getMenus"))).getInteger("code")).isEqualTo(1052);

        // productTypeCodes [2,8,3] leave cad with exactly 2 and 8, so 3 is not kept for this menu.
        body(json("/menu/updateMenu", "{\"menuCodes\":[{\"code\":\"cad\",\"isShow\":true,\"sort\":9}],\"productTypeCodes\":[2,8,3]}"));
        JSONObject cad = menu("cad");
        assertThat(cad.getBoolean("isShow")).isTrue();
        assertThat(cad.getInteger("sort")).isEqualTo(9);
        assertThat(cad.getJSONArray("productTypeCode")).containsExactlyInAnyOrder(2, 8);

        body(json("/menu/updateMenu", "{\"menuCodes\":[{\"code\":\"scan\",\"isShow\":false,\"sort\":1}]}"));
        // scan was hidden by hand, and reporting installed product types 1 and 9 shows it again.
        body(json("/menu/updateRegistryMenu", "{\"productTypeCodes\":[1,9]}"));
        assertThat(menu("scan").getBoolean("isShow")).isTrue();
        // cad already holds the installed types: left as set
        body(json("/menu/updateMenu", "{\"menuCodes\":[{\"code\":\"cad\",\"isShow\":false,\"sort\":2}]}"));
        body(json("/menu/updateRegistryMenu", "{\"productTypeCodes\":[2]}"));
        assertThat(menu("cad").getBoolean("isShow")).isFalse();
        // The remote registry update is refused with 1052, and cnc stays hidden, so the rejected
        // call changed nothing.
        assertThat(body(remote(json("/menu/updateRegistryMenu", "{\"productTypeCodes\":[4]}"))).getInteger("code")).isEqualTo(1052);
        assertThat(menu("cnc").getBoolean("isShow")).isFalse();
    }

    /**
     * The four backslashes in the Java literal become one escaped backslash in the JSON, so the
     * workspace value holds a single backslash.
     */
    private static MockHttpServletRequestBuilder info() {
        return json("/common/getOrderStoragePathConfig", "{\"workspace\":\"D:\\\\lab\"}");
    }

    /**
     * Reads the full menu list on each call and picks the entry by code; orElseThrow fails the
     * test when the code is missing.
     */
    private JSONObject menu(String code) throws Exception {
        return body(get("/menu/getMenus")).getJSONArray("data").stream().map(m -> (JSONObject) m)
                .filter(m -> code.equals(m.getString("code"))).findFirst().orElseThrow();
    }

    /**
     * Saves a type 3 model with the given camStatus, dated daysAgo days before now; 40 days takes
     * 40 * 86400 = 3,456,000 off the stamp. The long literal keeps the product in long arithmetic.
     */
    private OrderModel model(int daysAgo, int camStatus) {
        OrderModel m = new OrderModel();
        m.setType(3);
        m.setCamStatus(camStatus);
        m.setIsDelete(false);
        m.setGmtCreate(DateUtil.nowByStamp() - daysAgo * 86400L);
        orderModelService.save(m);
        return m;
    }

    /**
     * POST with a JSON content type, the shape every settings and menu write uses here.
     */
    private static MockHttpServletRequestBuilder json(String url, String body) {
        return post(url).contentType(MediaType.APPLICATION_JSON).content(body);
    }

    /**
     * Sets the servlet request's remote address to a LAN address instead of the default loopback
     * one, which these endpoints answer with 1052.
     */
    private static MockHttpServletRequestBuilder remote(MockHttpServletRequestBuilder request) {
        return request.with(r -> {
            r.setRemoteAddr("192.168.1.23");
            return r;
        });
    }
}
