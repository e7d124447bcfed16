/*
 * Checks the wavy sheet seeded into the wavySheet Mongo collection. It builds the CAM request from
 * the sheet and a CAD model, checks that the single-sheet and all-sheets downloads agree, and
 * checks that they point at an object that exists in storage.
 */
package com.prinono.dentalstation.cam;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.bson.Document;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The wavy sheet the station seeds from its WavySheet folder, a CAM request on it and its files. */
class WavySheetTest extends CamTestSupport {

    @Test
    void seededSheetGivesItsCamRequestAndItsFiles() throws Exception {
        machine();
        // first() gives the seeded sheet; the download equality below shows it is the only one.
        Document sheet = mongo.getCollection("wavySheet").find().first();
        int id = sheet.getInteger("_id");
        String modelId = cadModels("J4-wave," + sheet.getString("userMaterialId") + ",pink,20,BicolorPMMA").get(0);

        JSONObject req = ok(get("/cam/getWaveAddCamReq?id=" + id + "&modelId=" + modelId));
        assertEquals(id, req.getIntValue("wavySheetId"));
        assertEquals("BicolorPMMA", req.getString("materialName"));

        JSONArray one = ok(post("/cam/wavySheetDownload", q("{'id':" + id + ",'workspace':'D:/ws/'}")));
        JSONArray all = ok(post("/cad/wavySheetDownload", q("{'workspace':'D:/ws/'}")));
        // Equal arrays mean the all-sheets download holds exactly this one sheet.
        assertEquals(one, all);
        JSONObject file = one.getJSONObject(0);
        assertEquals(sheet.getString("minioPath"), file.getString("ossPath"));
        // Only the HTTP status is checked, not the archive contents.
        HttpResponse<String> zip = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(s3 + "/" + file.getString("bucket") + "/" + file.getString("ossPath"))).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, zip.statusCode());
    }
}
