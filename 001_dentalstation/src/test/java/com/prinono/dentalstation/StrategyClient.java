/*
 * Drives the station through MockMvc the way its web page and desktop client would when installing
 * strategies and creating CAM jobs. It reaches the object bucket and remote file hosts through one
 * shared java.net.http client. Every MockMvc call carries the token given at construction and
 * parses the reply body as a JSON object, so callers read the code and data from it.
 * installRequest chains the catalogue lookups, asks the station for file tasks, uploads each file
 * to the key the station chose, and assembles the request that install posts. install then finds
 * the new machine's local id again by its name. addCam and addModels build a job and its designed
 * models on a machine installed this way.
 */
package com.prinono.dentalstation;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.math.BigDecimal;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;


/**
 * Plays the station's web page and desktop client for the strategy jobs: asks the station for the cloud's catalogue,
 * carries out the file tasks it hands out (cloud file into the S3 stand-in at the key given) and posts the result back.
 */
final class StrategyClient {

    /**
     * Workspace root sent with every download request. The station builds the local paths it hands
     * back under this root, so the tests compare paths against it.
     */
    static final String WORKSPACE = "D:/UPlink/ws";

    /**
     * One client shared by every instance and by the static bucket helpers. It holds no per-test
     * state.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private final MockMvc mvc;
    private final String token;

    StrategyClient(MockMvc mvc, String token) {
        this.mvc = mvc;
        this.token = token;
    }

    /**
     * The HTTP status is not checked here. Callers decide success by the code field in the parsed
     * body.
     */
    JSONObject call(RequestBuilder req) throws Exception {
        return JSON.parseObject(mvc.perform(req).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    JSONObject get(String url) throws Exception {
        return call(MockMvcRequestBuilders.get(url).header("token", token));
    }

    JSONObject post(String url, Object body) throws Exception {
        // DisableCircularReferenceDetect makes fastjson write an object in full each time it
        // appears, instead of as a reference. This matters because a request can hold the same
        // nested object twice, as the refresh request does with the strategy's jigs.
        return call(MockMvcRequestBuilders.post(url).header("token", token).contentType(MediaType.APPLICATION_JSON).content(JSON.toJSONString(body, SerializerFeature.DisableCircularReferenceDetect)));
    }

    /**
     * Linear search of the catalogue the station relays. An id that is not listed fails the test
     * instead of returning null.
     */
    JSONObject cloudMachine(int cloudId) throws Exception {
        for (Object o : get("/strategy/rpc/getStrategyMachineInfo").getJSONArray("data")) {
            if (((JSONObject) o).getIntValue("id") == cloudId) {
                return (JSONObject) o;
            }
        }
        throw new AssertionError("cloud machine " + cloudId + " not listed");
    }

    JSONObject cloudStrategy(int cloudMachineId, int strategyId) throws Exception {
        JSONObject req = new JSONObject();
        req.put("machineId", cloudMachineId);
        // Only strategies of type 1 are asked for, so strategyId must be among them or the lookup
        // fails.
        req.put("strategyType", 1);
        for (Object o : post("/strategy/rpc/getStrategyListByMachineId", req).getJSONArray("data")) {
            if (((JSONObject) o).getIntValue("id") == strategyId) {
                return (JSONObject) o;
            }
        }
        throw new AssertionError("cloud strategy " + strategyId + " not listed");
    }

    /**
     * The install request the web page builds for a cloud machine and one of its strategies, after the desktop client
     * put every file the station named into the S3 stand-in. jigs: the cloud jig ids to take (null: all).
     */
    JSONObject installRequest(int cloudMachineId, int strategyId, String name, Set<Integer> jigs, boolean withZip) throws Exception {
        JSONObject machine = cloudMachine(cloudMachineId);
        JSONObject strategy = cloudStrategy(cloudMachineId, strategyId);
        JSONArray cloudJigs = new JSONArray();
        JSONArray jigIds = new JSONArray();
        for (Object o : machine.getJSONArray("jigs")) {
            JSONObject j = (JSONObject) o;
            // A null set takes every jig. Ids the machine does not list are skipped without error,
            // so a set can select fewer jigs than it names.
            if (jigs == null || jigs.contains(j.getInteger("id"))) {
                cloudJigs.add(j);
                jigIds.add(j.getInteger("id"));
            }
        }
        // Works on a copy so that machine stays intact for the download requests built below. The
        // picture, materials and jig list are dropped, and the chosen name and the kept jig ids
        // are put in their place.
        JSONObject config = (JSONObject) machine.clone();
        config.remove("jigs");
        config.remove("img");
        config.remove("materials");
        config.put("name", name);
        config.put("jigIds", jigIds);

        JSONObject dl = downloadReq(machine, strategy);
        // The reply holds one task per file plus a writeFileDto. A task with no ossPath is the
        // file whose content the station supplies inline, so its data is serialized to JSON bytes
        // instead of being fetched.
        JSONObject tasks = post("/strategy/rpc/getStrategyMachineDownloads", dl).getJSONObject("data");
        JSONArray files = new JSONArray();
        for (Object o : tasks.getJSONArray("strategyDownloads")) {
            JSONObject t = (JSONObject) o;
            byte[] data = t.getString("ossPath") == null
                    ? JSON.toJSONBytes(tasks.getJSONObject("writeFileDto").get("data")) : fetch(t.getString("ossPath"));
            // Each file must be at the key the station chose (minioPath) before the install is
            // posted, because the request only names the keys.
            s3Put(t.getString("minioPath"), data);
            files.add(file(t));
        }
        // With false, the strategy is stored without its zip. The refresh tests pass false and add
        // the zip themselves through strategyZip, and the zip-later test relies on the zip being
        // absent.
        if (withZip) {
            files.add(strategyZip(machine, strategy));
        }
        JSONObject req = new JSONObject();
        req.put("strategyMachineConfig", config);
        req.put("strategyJigs", cloudJigs);
        req.put("strategyConfig", strategy);
        req.put("strategyPavilionFiles", files);
        return req;
    }

    /** Asks for the strategy zip task, fetches the zip from the cloud's download host and puts it at the key given. */
    JSONObject strategyZip(JSONObject machine, JSONObject strategy) throws Exception {
        // Only the first task of the reply is used. The zip itself is fetched by the strategy id,
        // not by a path from the task.
        JSONObject zip = post("/strategy/rpc/getStrategyDownloads", downloadReq(machine, strategy)).getJSONArray("data").getJSONObject(0);
        s3Put(zip.getString("minioPath"), fetch("http://api.vendor.example/library/ds/strategy/download?strategyId=" + strategy.getInteger("id")));
        return file(zip);
    }

    /** Installs and returns the new machine's local id. */
    int install(int cloudMachineId, int strategyId, String name) throws Exception {
        // Always takes every jig and includes the zip.
        JSONObject r = post("/strategy/addStrategy", installRequest(cloudMachineId, strategyId, name, null, true));
        if (r.getIntValue("code") != 200) {
            throw new AssertionError("addStrategy: " + r);
        }
        // The id is found again by name, and the first listed machine with that name wins. Callers
        // add a random suffix so the name matches exactly one machine.
        return localMachineId(name);
    }

    /**
     * A deleted machine leaves this list, so its name is no longer found here.
     */
    int localMachineId(String name) throws Exception {
        for (Object o : get("/strategy/getStrategyMachineList").getJSONArray("data")) {
            if (name.equals(((JSONObject) o).getString("name"))) {
                return ((JSONObject) o).getIntValue("id");
            }
        }
        throw new AssertionError("machine " + name + " not listed");
    }

    /** A round-blank CAM job on the disc jig of a C420 installed for it. */
    String newCam() throws Exception {
        // The first 8 characters of a random UUID keep repeated runs clear of the duplicate-name
        // refusal.
        int machine = install(101, 201, "C420 " + java.util.UUID.randomUUID().toString().substring(0, 8));
        for (Object o : get("/strategy/getStrategyMachineList").getJSONArray("data")) {
            if (((JSONObject) o).getIntValue("id") == machine) {
                // Uses whichever jig the list returns first for the new machine.
                return addCam(machine, ((JSONObject) o).getJSONArray("jigs").getJSONObject(0).getIntValue("id"));
            }
        }
        throw new AssertionError("machine " + machine + " not listed");
    }

    /** A round-blank CAM job on the machine and jig (local ids), its blank a system specification; returns the cam id. */
    String addCam(int machineId, int jigId) throws Exception {
        // Shape 1 with no collets, which gives a single blank.
        return addCam(machineId, jigId, 1);
    }

    /**
     * A CAM job of the blank shape (1 round, 2 block, ...) on the machine and jig (local ids), its blanks a system
     * specification of that shape, one per collet given (none: one blank); returns the cam id.
     */
    String addCam(int machineId, int jigId, int shape, Integer... collets) throws Exception {
        // The first system specification with the given shape is taken. That shape must be listed,
        // because spec is used below with no null check.
        JSONObject spec = null;
        for (Object o : get("/cloudServer/cloud/cam/getSysEmbryopieces").getJSONArray("data")) {
            if (((JSONObject) o).getIntValue("type") == shape) {
                spec = (JSONObject) o;
                break;
            }
        }
        JSONObject page = new JSONObject();
        page.put("current", 1);
        page.put("size", 1);
        page.put("filter", Map.of("materialName", spec.getString("sysMaterialName"), "shapeType", shape));
        // A one-row page filtered by the specification's material name and shape. Its first row is
        // the user material, so at least one must exist.
        JSONObject material = post("/cloudServer/cloud/cam/userMaterialPage", page).getJSONArray("data").getJSONObject(0);
        spec.put("strategyMachineId", machineId);
        spec.put("jigId", jigId);
        spec.put("userMaterialId", material.getString("id"));
        JSONObject req = new JSONObject();
        JSONArray specs = new JSONArray();
        // Each collet gets its own clone of the spec with colletId set. For example, collets 7 and
        // 9 give two specifications and no single specification field.
        for (Integer collet : collets) {
            JSONObject s = (JSONObject) spec.clone();
            s.put("colletId", collet);
            specs.add(s);
        }
        // With no collets, the unchanged spec is sent both as specification and as the only entry
        // of specifications.
        if (collets.length == 0) {
            req.put("specification", spec);
            specs.add(spec);
        }
        req.put("specifications", specs);
        req.put("materialName", spec.getString("sysMaterialName"));
        req.put("userMaterialId", material.getString("id"));
        req.put("userMaterialName", material.getString("userMaterialName"));
        req.put("silo", 1);
        req.put("enlargeScale", "1.2500");
        JSONObject r = post("/cam/addCam", req);
        if (r.getIntValue("code") != 200) {
            throw new AssertionError("addCam: " + r);
        }
        // data carries the new cam id as a string. addModels turns it back into an integer.
        return r.getString("data");
    }

    /**
     * What the CAM program does with models it designed for a job: puts each file into the bucket under the folder the
     * station names, then reports it. Returns the reported models (with the ids the station gave them).
     */
    JSONArray addModels(String camId, BigDecimal... heights) throws Exception {
        // firstLevel from this reply is the folder that every model key is placed under.
        JSONObject sts = get("/cloudServer/cloud/cam/getCamMinioStsDto").getJSONObject("data");
        JSONArray models = new JSONArray();
        for (BigDecimal height : heights) {
            String uuid = java.util.UUID.randomUUID().toString();
            // Each model gets its own UUID folder, for example firstLevel/uuid/crown.stl, so no
            // two models share a key.
            String key = sts.getString("firstLevel") + "/" + uuid + "/crown.stl";
            // A minimal ASCII STL body, unique per model. Size and md5 are taken from these exact
            // bytes, so what is reported matches what was uploaded.
            byte[] stl = ("solid crown " + uuid + "\nendsolid crown\n").getBytes(StandardCharsets.US_ASCII);
            s3Put(key, stl);
            JSONObject m = new JSONObject();
            m.put("path", key);
            m.put("name", "crown.stl");
            m.put("size", stl.length);
            m.put("cadModelHeight", height);
            m.put("md5", cn.hutool.crypto.SecureUtil.md5(new String(stl, StandardCharsets.US_ASCII)));
            m.put("cacheUuid", uuid);
            models.add(m);
        }
        JSONObject req = new JSONObject();
        // camId must be numeric, or Integer.valueOf throws.
        req.put("camOrderId", Integer.valueOf(camId));
        req.put("modelList", models);
        JSONObject r = post("/cloudServer/cloud/cam/addDesignModelByCam", req);
        if (r.getIntValue("code") != 200) {
            throw new AssertionError("addDesignModelByCam: " + r);
        }
        // The station's copy of the models, carrying the ids it assigned.
        return r.getJSONObject("data").getJSONArray("modelList");
    }

    /**
     * Identifies the machine and the strategy version for the station's download-task endpoints.
     * workspace is always WORKSPACE.
     */
    private static JSONObject downloadReq(JSONObject machine, JSONObject strategy) {
        JSONObject dl = new JSONObject();
        dl.put("machineId", machine.getInteger("id"));
        dl.put("type", machine.getString("type"));
        dl.put("supplierName", machine.getString("supplierName"));
        dl.put("workspace", WORKSPACE);
        dl.put("strategyId", strategy.getInteger("id"));
        dl.put("strategyVersion", strategy.getString("version"));
        return dl;
    }

    /**
     * Cuts a download task down to the four fields that the install and refresh requests take for
     * each file.
     */
    private static JSONObject file(JSONObject task) {
        JSONObject f = new JSONObject();
        f.put("id", task.getInteger("id"));
        f.put("type", task.getInteger("type"));
        f.put("fileName", task.getString("fileName"));
        f.put("minioPath", task.getString("minioPath"));
        return f;
    }

    /**
     * Any status other than 200 fails the test. Redirects fail too, because a default HttpClient
     * does not follow them.
     */
    static byte[] fetch(String url) throws Exception {
        HttpResponse<byte[]> r = HTTP.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofByteArray());
        if (r.statusCode() != 200) {
            throw new AssertionError(url + " -> " + r.statusCode());
        }
        return r.body();
    }

    /**
     * Any 2xx status is accepted. The response body is read only to explain a failure.
     */
    static void s3Put(String key, byte[] data) throws Exception {
        HttpResponse<String> r = HTTP.send(HttpRequest.newBuilder(s3Url(key)).PUT(HttpRequest.BodyPublishers.ofByteArray(data)).build(),
                HttpResponse.BodyHandlers.ofString());
        if (r.statusCode() / 100 != 2) {
            throw new AssertionError("S3 put " + key + " -> " + r.statusCode() + " " + r.body());
        }
    }

    /** The object's bytes in the station's bucket, or null when it is not there. */
    static byte[] s3Get(String key) throws Exception {
        HttpResponse<byte[]> r = HTTP.send(HttpRequest.newBuilder(s3Url(key)).build(), HttpResponse.BodyHandlers.ofByteArray());
        // Any non-200 status, not only 404, reads as absent. The old-zip polling in the refresh
        // test relies on this.
        return r.statusCode() == 200 ? r.body() : null;
    }

    private static URI s3Url(String key) {
        // Path-style URL: the dental-station bucket on localhost at StationTest.S3_PORT, with the
        // key appended as given. The key is not escaped, so it must already be valid in a URI
        // path.
        return URI.create("http://127.0.0.1:" + StationTest.S3_PORT + "/dental-station/" + key);
    }
}
