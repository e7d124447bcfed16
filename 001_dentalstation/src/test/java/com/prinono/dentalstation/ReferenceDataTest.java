/*
 * Checks the reference-data endpoints. Most calls go through MockMvc using StationTest's body,
 * getAs and postAs, while icon lists and static images go over real HTTP to the running port, so
 * the URLs built from the request host can be fetched back. Only the material-class test changes
 * data, and it switches the class back on before it ends.
 */
package com.prinono.dentalstation;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.MediaType;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/** Material classes and lists with their icons, reference lists, software download info and the registry lookup. */
class ReferenceDataTest extends StationTest {

    @LocalServerPort
    int port;

    /**
     * A plain JDK client, used for requests that must reach the real server rather than MockMvc.
     */
    final HttpClient http = HttpClient.newHttpClient();

    @Test
    void materialListsPointAtIconsTheStationServes() throws Exception {
        // The material list answers without a token.
        JSONArray materials = body(get("/common/materialList")).getJSONArray("data");
        assertThat(materials).hasSize(10);
        assertThat(materials.getJSONObject(0).getString("materialName")).isEqualTo("Zirconia");
        JSONArray icons = JSON.parseObject(fetch("http://127.0.0.1:" + port + "/common/materialListV2")).getJSONArray("data");
        assertThat(icons).hasSize(10);
        for (int i = 0; i < icons.size(); i++) {
            JSONObject m = icons.getJSONObject(i);
            assertThat(m.getString("icon")).isEqualTo("http://127.0.0.1:" + port + "/img/material/" + m.getString("materialName") + "-" + m.getInteger("shapeType") + ".svg");
            // Each icon URL must be served and return SVG text.
            assertThat(fetch(m.getString("icon"))).startsWith("<svg");
        }
        // Binary images are served from the same static path root.
        assertThat(http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/img/equipment/C42.png")).build(),
                HttpResponse.BodyHandlers.ofByteArray()).statusCode()).isEqualTo(200);
    }

    @Test
    void materialClassesCanBeSwitchedOff() throws Exception {
        String t = adminToken();
        JSONArray classes = body(getAs(t, "/materialClass/list")).getJSONArray("data");
        assertThat(classes).hasSize(10);
        // Picks the Glass class by its material name and fails the test if it is missing.
        String glass = classes.stream().map(o -> (JSONObject) o).filter(o -> "Glass".equals(o.getString("material"))).findFirst().orElseThrow().getString("id");
        body(postAs(t, "/materialClass/updateMaterialClassUsable", "{\"id\":\"" + glass + "\",\"usable\":false}"));
        JSONArray usable = body(getAs(t, "/materialClass/usableMaterialClassList")).getJSONArray("data");
        // Switching Glass off drops the usable list from 10 to 9, while the full list is
        // unchanged.
        assertThat(usable).hasSize(9);
        assertThat(usable.toString()).doesNotContain("Glass").contains("/img/material/PMMA-1.svg");
        // Turns Glass back on so other tests still see all ten classes.
        body(postAs(t, "/materialClass/updateMaterialClassUsable", "{\"id\":\"" + glass + "\",\"usable\":true}"));
        assertThat(body(getAs(t, "/materialClass/usableMaterialClassList")).getJSONArray("data")).hasSize(10);
        // Without a token the class list answers with code 1001 instead of data.
        assertThat(body(get("/materialClass/list")).getInteger("code")).isEqualTo(1001);
    }

    @Test
    void referenceListsAnswerFromTheStationData() throws Exception {
        assertThat(body(get("/common/country")).getJSONArray("data").toString()).contains("\"countryCode\":\"DE\"");
        assertThat(body(get("/common/areaCode")).getJSONArray("data").toString()).contains("\"areaCode\":\"49\"");
        assertThat(body(get("/common/exoArticulatorList")).getJSONArray("data")).hasSize(4);
        assertThat(body(get("/common/plantBrandList")).getJSONArray("data")).hasSize(3);
        assertThat(body(get("/common/plantModelList")).getJSONArray("data")).hasSize(7);
        // Brand 2 has exactly two models, and brand 99 has none, so it gives an empty list rather
        // than an error.
        JSONArray nordic = body(get("/common/plantModelListByBrandId/{id}", 2)).getJSONArray("data");
        assertThat(nordic.stream().map(o -> ((JSONObject) o).getInteger("brandId"))).containsOnly(2).hasSize(2);
        assertThat(body(get("/common/plantModelListByBrandId/{id}", 99)).getJSONArray("data")).isEmpty();
        JSONArray colors = body(get("/common/colorList")).getJSONArray("data");
        assertThat(colors.toString()).contains("\"name\":\"A2\"");
        assertThat(body(get("/common/getColorByName").param("name", "A2")).getJSONObject("data").getString("standard")).isEqualTo("VITA16");
        // An unknown color name returns null data rather than an error code.
        assertThat(body(get("/common/getColorByName").param("name", "Z9")).get("data")).isNull();
    }

    @Test
    void softwareDownloadInfoComesFromTheReleaseService() throws Exception {
        // The cad code yields exactly one entry, with id "2" and a non-blank version and logo.
        JSONArray cad = body(get("/common/softwareDownload/{code}", "cad")).getJSONArray("data");
        assertThat(cad).hasSize(1);
        JSONObject item = cad.getJSONObject(0);
        assertThat(item.getString("id")).isEqualTo("2");
        assertThat(item.getString("name")).isEqualTo("Dental CAD");
        assertThat(item.getString("version")).isNotBlank();
        assertThat(item.getString("url")).startsWith("https://public-usa.oss-accelerate.aliyuncs.com/software/");
        assertThat(item.getString("logo")).isNotBlank();
        assertThat(body(get("/common/softwareDownload/{code}", "intraoral")).getJSONArray("data").getJSONObject(0).getString("name")).isEqualTo("Intraoral Scanner");
        // A code with nothing published returns an empty list.
        assertThat(body(get("/common/softwareDownload/{code}", "printer")).getJSONArray("data")).isEmpty();
    }

    @Test
    void registryKeysOfInstalledProducts() throws Exception {
        // Product type 2 maps to the registry path and the two value names the client reads.
        JSONObject cad = body(get("/registry/getByProductType/{t}", 2)).getJSONObject("data");
        assertThat(cad.getString("path")).isEqualTo("HKEY_LOCAL_MACHINE\\SOFTWARE\\DentalLab\\DentalCAD");
        assertThat(cad.getJSONArray("keys")).containsExactly("InstallPath", "Version");
        // Four types, one repeated and one unknown, come back as three entries, one of which is
        // null.
        JSONArray some = body(post("/registry/getRegistryByProductTypes").contentType(MediaType.APPLICATION_JSON).content("[1,3,1,999]")).getJSONArray("data");
        assertThat(some).hasSize(3).containsNull();
        // A non-numeric product type is refused with a code other than 200.
        assertThat(body(get("/registry/getByProductType/{t}", "cad")).getInteger("code")).isNotEqualTo(200);
    }

    private String fetch(String url) throws Exception {
        // Fails with the URL in the message unless the status is 200, and returns the body as
        // text.
        HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
        assertThat(r.statusCode()).as(url).isEqualTo(200);
        return r.body();
    }
}
