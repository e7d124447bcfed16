/*
 * Stands in for the maker's cloud: the strategy library (the station's RpcCamStrategyService and the fixed strategy
 * download host), own code written from the station's Forest interfaces. A small catalogue read from
 * catalogue.json; its files (pictures, jig and ring STL, strategy zips) are generated and served by the stand-in.
 */
package standin.cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import static standin.cloud.CloudStandIn.FILES;
import static standin.cloud.CloudStandIn.Raw;
import static standin.cloud.CloudStandIn.Refused;
import static standin.cloud.CloudStandIn.Router;
import static standin.cloud.CloudStandIn.blank;
import static standin.cloud.CloudStandIn.fileUrl;
import static standin.cloud.CloudStandIn.none;
import static standin.cloud.CloudStandIn.now;
import static standin.cloud.CloudStandIn.ok;

final class StrategyLibrary {

    // File kinds, as the station's StrategyPavilionFileTypeEnum codes them.
    private static final int MACHINE_PIC = 1;
    private static final int JIG_STL = 2;
    private static final int JIG_PIC = 4;
    private static final int STRATEGY = 6;
    private static final int RETENTION_RING_STL = 7;

    private final Map<Integer, JSONObject> machines = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> jigs = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> strategies = new LinkedHashMap<>();
    private final List<JSONObject> equipments = new ArrayList<>();
    private volatile boolean equipmentPicturesUploaded;

    StrategyLibrary() throws IOException {
        JSONObject cat = CloudStandIn.catalogue();
        for (JSONObject m : cat.getJSONArray("machines").toJavaList(JSONObject.class)) {
            machines.put(m.getInteger("id"), m);
            for (JSONObject j : m.getJSONArray("jigs").toJavaList(JSONObject.class)) {
                jigs.put(j.getInteger("id"), j);
            }
        }
        for (JSONObject s : cat.getJSONArray("strategies").toJavaList(JSONObject.class)) {
            strategies.put(s.getInteger("id"), s);
        }
        equipments.addAll(cat.getJSONArray("sysEquipments").toJavaList(JSONObject.class));

        FILES.put("machine-pic", (id, name) -> machines.containsKey(parse(id)) ? CloudStandIn.png("machine" + id) : null);
        FILES.put("jig-pic", (id, name) -> jigs.containsKey(parse(id)) ? CloudStandIn.png("jig" + id) : null);
        FILES.put("jig-stl", (id, name) -> {
            JSONObject j = jigs.get(parse(id));
            return j == null ? null : CloudStandIn.stl(j.getString("name"), j.getDoubleValue("jigX"), j.getDoubleValue("jigY"), j.getDoubleValue("jigZ"));
        });
        FILES.put("ring-stl", (id, name) -> ringIds().contains(parse(id)) ? CloudStandIn.stl("ring_" + id, 14, 14, 3) : null);
    }

    void register(Router r) {
        r.post("/library/ds/machine/getMachineList", c -> {
            c.json();
            List<JSONObject> list = new ArrayList<>();
            machines.values().forEach(m -> list.add(machineResp(m)));
            return ok(list);
        });
        // Type 1: the machines' own strategies; type 2: an agent's strategies, by agent name.
        r.post("/library/ds/strategy/getStrategyListByMachineIds", c -> {
            JSONObject b = c.obj();
            List<Integer> ids = new ArrayList<>();
            if (b.getJSONArray("machineIds") != null) {
                ids.addAll(b.getJSONArray("machineIds").toJavaList(Integer.class));
            }
            if (ids.isEmpty() && b.getInteger("machineId") != null) {
                ids.add(b.getInteger("machineId"));
            }
            int type = b.getInteger("strategyType") == null ? 1 : b.getInteger("strategyType");
            String agent = b.getString("agentName");
            Predicate<JSONObject> kind = type == 2
                    ? s -> s.getBooleanValue("isAgentStrategy") && agent != null && agent.equals(s.getString("agentName"))
                    : s -> !s.getBooleanValue("isAgentStrategy") && blank(s.getString("downloadCode"));
            List<JSONObject> list = new ArrayList<>();
            strategies.values().stream().filter(s -> ids.contains(s.getInteger("machineId"))).filter(kind)
                    .forEach(s -> list.add(strategyDto(s)));
            return ok(list);
        });
        r.get("/library/ds/strategy/getStrategyListByDownloadCodeAndType", c -> {
            String code = c.q("downloadCode");
            return strategies.values().stream().filter(s -> code != null && code.equals(s.getString("downloadCode")))
                    .findFirst().map(s -> ok(strategyDto(s))).orElseGet(() -> none("no strategy for this download code"));
        });
        r.get("/library/ds/machine/getMachineInfoById", c -> {
            JSONObject m = machines.get(intQuery(c, "machineId"));
            if (m == null) {
                return none("no such machine");
            }
            JSONObject dto = new JSONObject(true);
            dto.put("downloads", machineDownloads(m));
            dto.put("machineInfo", m.getJSONObject("machineInfo"));
            return ok(dto);
        });
        r.get("/library/ds/file/getFileListByStrategyId", c -> {
            JSONObject s = strategies.get(intQuery(c, "strategyId"));
            if (s == null) {
                return none("no such strategy");
            }
            JSONObject m = machines.get(s.getInteger("machineId"));
            String fileName = m.getString("type") + "_" + s.getString("version") + ".zip";
            return ok(List.of(download(s.getInteger("id"), STRATEGY, fileName,
                    CloudStandIn.baseUrl + "/library/ds/strategy/download?strategyId=" + s.getInteger("id"))));
        });
        // The fixed download host: the strategy zip itself, or a non-200 status with a msg header.
        r.get("/library/ds/strategy/download", c -> {
            JSONObject s = strategies.get(intQuery(c, "strategyId"));
            if (s == null) {
                c.ex.getResponseHeaders().set("msg", "no such strategy");
                return new Raw(404, "text/plain;charset=UTF-8", "no such strategy".getBytes(StandardCharsets.UTF_8));
            }
            return new Raw(200, "application/zip", strategyZip(s));
        });
        r.get("/library/ds/sysEquipment/list", c -> ok(equipmentList(c.q("manufacturer"), null)));
        // Only what is new or newer than the versions the station holds.
        r.post("/library/ds/sysEquipment/updateList", c -> {
            JSONObject b = c.obj();
            JSONObject have = b.getJSONObject("modelVersion");
            return ok(equipmentList(b.getString("manufacturer"), have == null ? new JSONObject() : have));
        });
    }

    private JSONObject machineResp(JSONObject m) {
        JSONObject o = (JSONObject) m.clone();
        o.remove("machineInfo");
        o.put("img", fileUrl("machine-pic", m.get("id"), m.getString("type") + ".png"));
        return o;
    }

    private JSONObject strategyDto(JSONObject s) {
        JSONObject o = new JSONObject(true);
        s.forEach((k, v) -> {
            if (!"publishedDaysAgo".equals(k)) {
                o.put(k, v);
            }
        });
        o.put("gmtOnOff", now() - s.getLongValue("publishedDaysAgo") * 86400);
        o.putIfAbsent("isAgentStrategy", false);
        o.putIfAbsent("isDefault", false);
        o.putIfAbsent("isUpToDate", false);
        List<JSONObject> configJigs = new ArrayList<>();
        for (JSONObject j : machines.get(s.getInteger("machineId")).getJSONArray("jigs").toJavaList(JSONObject.class)) {
            JSONObject cj = new JSONObject(true);
            cj.put("id", j.get("id"));
            cj.put("shapeMaterialDtos", j.get("shapeMaterialDtos"));
            cj.put("materialAnRepairRelationDtos", j.get("materialAnRepairRelationDtos"));
            configJigs.add(cj);
        }
        o.put("jigs", configJigs);
        return o;
    }

    /** Machine picture, each jig's STL and picture, and each retention ring's STL. */
    private List<JSONObject> machineDownloads(JSONObject m) {
        List<JSONObject> list = new ArrayList<>();
        int mid = m.getInteger("id");
        String picName = m.getString("type") + ".png";
        list.add(download(mid, MACHINE_PIC, picName, fileUrl("machine-pic", mid, picName)));
        for (JSONObject j : m.getJSONArray("jigs").toJavaList(JSONObject.class)) {
            int jid = j.getInteger("id");
            String n = j.getString("name");
            list.add(download(jid, JIG_STL, n + ".stl", fileUrl("jig-stl", jid, n + ".stl")));
            list.add(download(jid, JIG_PIC, n + ".png", fileUrl("jig-pic", jid, n + ".png")));
            for (JSONObject head : j.getJSONArray("jigHeadList").toJavaList(JSONObject.class)) {
                JSONArray rings = head.getJSONArray("jigHeadRetentionRingIds");
                if (rings == null) {
                    continue;
                }
                for (Integer ring : rings.toJavaList(Integer.class)) {
                    String rn = "ring_" + ring + ".stl";
                    list.add(download(ring, RETENTION_RING_STL, rn, fileUrl("ring-stl", ring, rn)));
                }
            }
        }
        return list;
    }

    private static JSONObject download(int pk, int type, String fileName, String url) {
        JSONObject d = new JSONObject(true);
        d.put("id", pk);
        d.put("tablePkValue", pk);
        d.put("type", type);
        d.put("fileName", fileName);
        d.put("ossPath", url);
        return d;
    }

    private byte[] strategyZip(JSONObject s) {
        JSONObject m = machines.get(s.getInteger("machineId"));
        JSONObject meta = strategyDto(s);
        meta.put("machineType", m.getString("type"));
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("strategy.json", JSON.toJSONString(meta, true).getBytes(StandardCharsets.UTF_8));
        entries.put("readme.txt", ("Strategy " + s.getString("name") + " " + s.getString("version") + " for " + m.getString("type")
                + ", generated by the cloud stand-in.\n").getBytes(StandardCharsets.UTF_8));
        return CloudStandIn.zip(entries);
    }

    /** The equipment list, its pictures put into the S3 stand-in (the station copies them from there by key). */
    private List<JSONObject> equipmentList(String manufacturer, JSONObject have) {
        if (!equipmentPicturesUploaded) {
            boolean all = true;
            for (JSONObject e : equipments) {
                all &= CloudStandIn.s3Put(pictureKey(e), CloudStandIn.png("equipment" + e.getString("bmModel")), "image/png");
            }
            equipmentPicturesUploaded = all;
        }
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject e : equipments) {
            String model = e.getString("bmModel");
            if (have != null && have.getInteger(model) != null && have.getInteger(model) >= e.getIntValue("version")) {
                continue;
            }
            JSONObject o = (JSONObject) e.clone();
            o.put("manufacturer", manufacturer);
            o.put("img", pictureKey(e));
            list.add(o);
        }
        return list;
    }

    private static String pictureKey(JSONObject e) {
        return "equipment/" + e.getString("bmModel") + ".png";
    }

    private List<Integer> ringIds() {
        List<Integer> ids = new ArrayList<>();
        for (JSONObject j : jigs.values()) {
            for (JSONObject head : j.getJSONArray("jigHeadList").toJavaList(JSONObject.class)) {
                JSONArray rings = head.getJSONArray("jigHeadRetentionRingIds");
                if (rings != null) {
                    ids.addAll(rings.toJavaList(Integer.class));
                }
            }
        }
        return ids;
    }

    private static Integer intQuery(CloudStandIn.Call c, String name) {
        Long v = c.qLong(name);
        if (v == null) {
            throw new Refused(400, name + " is required");
        }
        return v.intValue();
    }

    private static Integer parse(String id) {
        try {
            return Integer.valueOf(id);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
