package com.prinono.dentalstation;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/**
 * What the design, editor and cloud tests do as the desktop client: orders through the order routes, file tasks,
 * the objects it puts into MinIO (the S3 stand-in) at the keys handed out, its callbacks, and the cloud sign-in.
 */
abstract class DesignTestSupport extends StationTest {

    static final String BUCKET = "dental-station";

    static final String UNIT = "\"styleType\":2,\"repairType\":0,\"userMaterialId\":\"1\",\"userMaterialName\":\"ZirPro-HT\","
            + "\"brand\":\"ZirPro\",\"category\":\"HT\",\"materialName\":\"Zirconia\",\"colorName\":\"A2\"";

    static final String REGISTRY = "\"registryList\":[{\"key\":\"Path\",\"value\":\"C:/Soft/\"},{\"key\":\"App\",\"value\":\"Soft.exe\"}]";

    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private static String token;

    private static String cloudAccount;

    JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
        if (token == null) {
            token = adminToken();
        }
        return JSON.parseObject(mvc.perform(request.header("token", token)).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    JSONObject get(String url, Object... vars) throws Exception {
        return call(MockMvcRequestBuilders.get(url, vars));
    }

    JSONObject post(String url, String json) throws Exception {
        return call(MockMvcRequestBuilders.post(url).contentType("application/json").content(json));
    }

    /** The reply's data, failing on any code but 200. */
    static <T> T ok(JSONObject reply) {
        if (reply.getIntValue("code") != 200) {
            throw new AssertionError(reply.toJSONString());
        }
        @SuppressWarnings("unchecked")
        T data = (T) reply.get("data");
        return data;
    }

    /** A repair order of full zirconia crowns on the given teeth, made at the given workflow stage. */
    String newOrder(String tech, String... teeth) throws Exception {
        List<String> units = new ArrayList<>();
        for (String tooth : teeth) {
            units.add("{\"tooth\":\"" + tooth + "\"," + UNIT + "}");
        }
        return ok(post("/order/saveOrder", "{\"labOrderNum\":\"L-" + UUID.randomUUID().toString().substring(0, 8)
                + "\",\"customerName\":\"Smile Clinic\",\"contacts\":\"Dr Chen\",\"patientName\":\"Li Wei\",\"orderType\":0,\"createTech\":\"" + tech
                + "\",\"styleUnitList\":[" + String.join(",", units) + "]}"));
    }

    JSONObject detail(String orderId) throws Exception {
        return ok(get("/order/detail/{id}", orderId));
    }

    /** The order's models by type (scan, CAD, editor results, margin line ...). */
    List<JSONObject> models(String orderId, int type) throws Exception {
        JSONArray all = ok(get("/order/orderModelList/{id}", orderId));
        return all.toJavaList(JSONObject.class).stream().filter(m -> m.getIntValue("type") == type).toList();
    }

    /** Asks for a file task and returns the files the client is to move. */
    List<JSONObject> fileTask(String json) throws Exception {
        JSONArray files = ok(post("/task/getFileTask", json));
        return files.toJavaList(JSONObject.class);
    }

    /** The client's part of an upload: the object at the key handed out, then the callback. */
    void upload(JSONObject file, byte[] bytes) throws Exception {
        s3Put(file.getString("ossPath"), bytes);
        ok(post("/task/callBack", "{\"callbackId\":\"" + file.getString("callbackData") + "\",\"fileSize\":\"" + bytes.length + "\"}"));
    }

    /**
     * The CAD upload task as the CAD program's output asks for it: per unit of the design info the station wrote at
     * the start (its tooth numbering, unit id and file name), one model folder and one picture.
     */
    List<JSONObject> cadUpload(String orderId, String taskType, JSONObject start) throws Exception {
        JSONObject info = start.getJSONArray("writeFileList").toJavaList(JSONObject.class).stream()
                .filter(f -> f.getString("filePath").endsWith("UPLinkDesignInfo.json")).findFirst().orElseThrow().getJSONObject("data");
        List<String> files = new ArrayList<>();
        for (JSONObject unit : info.getJSONArray("crown").toJavaList(JSONObject.class)) {
            String name = unit.getString("filename");
            files.add("{\"tooth\":\"" + unit.getString("tooth") + "\",\"desginUnitUuid\":\"" + unit.getString("desginUnitUuid")
                    + "\",\"length\":\"8.1\",\"width\":\"9.2\",\"height\":\"7.3\",\"originalArea\":\"120.5\",\"originalPerimeter\":\"30.1\","
                    + "\"folder\":{\"folderName\":\"" + name + "\"},\"files\":[{\"fileName\":\"" + name + ".stl\",\"picName\":\"pic_"
                    + files.size() + ".png\"}]}");
        }
        return fileTask("{\"taskType\":\"" + taskType + "\",\"orderId\":\"" + orderId + "\",\"outputPath\":\"C:/ws/cad/output_1/\","
                + "\"batchUuid\":\"b-" + orderId + "\",\"uploadFiles\":[" + String.join(",", files) + "]}");
    }

    /** A lab scan of both jaws uploaded through the scan-upload task: the order moves on to design. */
    void scanned(String orderId) throws Exception {
        JSONObject file = fileTask("{\"taskType\":\"scanUpload\",\"orderId\":\"" + orderId + "\",\"outputPath\":\"C:/ws/scan\","
                + "\"uploadFiles\":[{\"folder\":{\"folderName\":\"scan_" + System.nanoTime() + "\"}}],\"jawType\":3,\"scanItem\":1}").get(0);
        upload(file, zip("up.stl", "solid up\nendsolid up\n", "low.stl", "solid low\nendsolid low\n",
                "ScanResult.json", "{\"up_model\":\"up.stl\",\"low_model\":\"low.stl\"}"));
    }

    static byte[] zip(String... namesAndTexts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return out.toByteArray();
    }

    static void s3Put(String key, byte[] bytes) throws Exception {
        HttpResponse<String> r = HTTP.send(HttpRequest.newBuilder(s3(BUCKET, key)).PUT(HttpRequest.BodyPublishers.ofByteArray(bytes)).build(),
                HttpResponse.BodyHandlers.ofString());
        if (r.statusCode() != 200) {
            throw new AssertionError("S3 put " + key + ": " + r.statusCode() + " " + r.body());
        }
    }

    /** The object's bytes in the given bucket, or null. */
    static byte[] s3Get(String bucket, String key) throws Exception {
        HttpResponse<byte[]> r = HTTP.send(HttpRequest.newBuilder(s3(bucket, key)).GET().build(), HttpResponse.BodyHandlers.ofByteArray());
        return r.statusCode() == 200 ? r.body() : null;
    }

    private static URI s3(String bucket, String key) {
        return URI.create("http://127.0.0.1:" + S3_PORT + "/" + bucket + "/" + key);
    }

    static void eventually(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(200);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not met in 20 s");
        }
    }

    /** Signs the station in to the cloud stand-in (an account of its own, made once) with a company. */
    void cloudLogin() throws Exception {
        if (cloudAccount == null) {
            String account = "lab-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
            ok(post("/up3d/sendVerifyCode", "{\"account\":\"" + account + "\"}"));
            String outbox = HTTP.send(HttpRequest.newBuilder(URI.create("http://" + System.getProperty("cloud.bind") + "/standin/outbox")).build(),
                    HttpResponse.BodyHandlers.ofString()).body();
            String code = JSON.parseObject(outbox).getJSONArray("data").toJavaList(JSONObject.class).stream()
                    .filter(m -> account.equals(m.getString("to"))).reduce((a, b) -> b).orElseThrow()
                    .getString("text").replaceAll("\\D*(\\d{6}).*", "$1");
            ok(post("/up3d/register", "{\"account\":\"" + account + "\",\"password\":\"pw-123456\",\"code\":\"" + code + "\"}"));
            ok(post("/up3d/login", "{\"account\":\"" + account + "\",\"password\":\"pw-123456\"}"));
            ok(post("/up3d/createCompany", "{\"companyName\":\"Smile Lab\"}"));
            cloudAccount = account;
        }
        ok(post("/up3d/login", "{\"account\":\"" + cloudAccount + "\",\"password\":\"pw-123456\"}"));
    }

    /** Gives the signed-in account AI-crown points, through the cloud stand-in's own door for tests. */
    void giveAiCrownPoints(int quantity) throws Exception {
        HTTP.send(HttpRequest.newBuilder(URI.create("http://" + System.getProperty("cloud.bind") + "/standin/aiCrown/balance"))
                .POST(HttpRequest.BodyPublishers.ofString("{\"account\":\"" + cloudAccount + "\",\"quantity\":" + quantity + "}")).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    void cloudLogout() throws Exception {
        ok(post("/up3d/logout", "{}"));
    }
}
