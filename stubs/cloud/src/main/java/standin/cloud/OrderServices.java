/*
 * Stands in for the maker's cloud: the order services (the station's RpcAiCrownService, RpcUpdentalService,
 * RpcIntraoralService, RpcCuspyService and RpcSoftwareService), own code written from the station's Forest
 * interfaces. Each keeps in memory what it is sent and answers from that. AI-crown points are billing: an account's
 * balance is 0, and the AI crown is refused, unless a test gives it points through /standin/aiCrown/balance.
 */
package standin.cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static standin.cloud.CloudStandIn.Call;
import static standin.cloud.CloudStandIn.FILES;
import static standin.cloud.CloudStandIn.Refused;
import static standin.cloud.CloudStandIn.Router;
import static standin.cloud.CloudStandIn.blank;
import static standin.cloud.CloudStandIn.fileUrl;
import static standin.cloud.CloudStandIn.none;
import static standin.cloud.CloudStandIn.now;
import static standin.cloud.CloudStandIn.ok;
import static standin.cloud.CloudStandIn.page;

final class OrderServices {

    private final Accounts accounts;

    OrderServices(Accounts accounts) {
        this.accounts = accounts;
    }

    void register(Router r) {
        aiCrown(r);
        updental(r);
        intraoral(r);
        cuspy(r);
        software(r);
    }

    // ---------------------------------------------------------------- AI crown

    /** One AI-crown job: what createAiCrownV2 was sent, then the generation parameters and saved STLs. */
    private static final class Crown {
        long id;
        JSONObject create;
        volatile boolean downloaded;
        volatile JSONObject gen;
        volatile long genAt;
        final AtomicInteger stlRounds = new AtomicInteger();
        volatile JSONObject stls;
    }

    private final Map<Long, Crown> crowns = new ConcurrentHashMap<>();
    /** AI-crown points by user id; only a test's own call to /standin/aiCrown/balance sets them. */
    private final Map<Long, Integer> balances = new ConcurrentHashMap<>();
    private final AtomicLong crownSeq = new AtomicLong(900000);
    private static final Pattern TOOTH = Pattern.compile("\\d+");

    private void aiCrown(Router r) {
        r.post("/standin/aiCrown/balance", c -> {
            JSONObject b = c.obj();
            Accounts.User u = accounts.find(b.getString("account"));
            if (u == null) {
                throw new Refused(404, "no such account");
            }
            balances.put(u.userId, b.getIntValue("quantity"));
            return ok(b.getIntValue("quantity"));
        });
        r.get("/open/software/aiCrown/getBalance", c -> {
            JSONObject b = new JSONObject(true);
            b.put("quantity", balances.getOrDefault(accounts.user(c).userId, 0));
            b.put("aiCrownIsApply", 0);
            return ok(b);
        });
        r.post("/open/software/aiCrown/deduction", c -> {
            long userId = accounts.user(c).userId;
            int quantity = c.obj().getIntValue("quantity");
            if (balances.getOrDefault(userId, 0) < quantity) {
                JSONObject res = ok(false);
                res.put("msg", "not deducted: the balance is too low");
                return res;
            }
            balances.merge(userId, -quantity, Integer::sum);
            return ok(true);
        });
        r.post("/open/aiCrown/createAiCrownV2", c -> {
            if (balances.getOrDefault(accounts.user(c).userId, 0) <= 0) {
                throw new Refused(402, "the AI-crown balance is 0");
            }
            JSONObject b = c.obj();
            if (blank(b.getString("upperJawPath")) && blank(b.getString("lowerJawPath"))) {
                throw new Refused(400, "no jaw model given");
            }
            if (b.getJSONArray("requirement") == null || b.getJSONArray("requirement").isEmpty()) {
                throw new Refused(400, "no tooth requested");
            }
            Crown crown = new Crown();
            crown.id = crownSeq.incrementAndGet();
            crown.create = b;
            crowns.put(crown.id, crown);
            JSONObject res = new JSONObject(true);
            res.put("orderId", crown.id);
            return ok(res);
        });
        // Server-sent events: the cloud fetches the models the station put into the (stand-in) OSS.
        r.get("/open/aiCrown/queryDownloadSuccessByOrderId", c -> {
            accounts.user(c);
            Crown crown = crowns.get(c.qLong("orderId"));
            sse(c, crown);
            return null;
        });
        r.post("/open/aiCrown/genCrown", c -> {
            accounts.user(c);
            JSONObject b = c.obj();
            Crown crown = crown(b.getLong("orderId"));
            if (!crown.downloaded) {
                throw new Refused(400, "the order's models have not been fetched yet");
            }
            // Nothing is designed here. genCrown only stores the parameters and a start time, and
            // status() then moves forward by the clock alone: 1.5 s later it reports 2, and from 3
            // s on it reports 4. The maker's service follows a real design job instead.
            crown.gen = b;
            crown.genAt = System.currentTimeMillis();
            return ok("generating");
        });
        r.get("/open/aiCrown/judgeAiCrownFinish", c -> {
            accounts.user(c);
            Crown crown = crowns.get(c.qLong("orderId"));
            JSONObject st = new JSONObject(true);
            // An order this stand-in does not know (e.g. after a restart) is reported as failed.
            st.put("status", crown == null ? 5 : status(crown));
            st.put("failureCode", crown == null ? 1 : null);
            return ok(st);
        });
        r.get("/open/aiCrown/getScanAndDesignModels", c -> {
            accounts.user(c);
            Crown crown = crown(c.qLong("orderId"));
            List<JSONObject> groups = new ArrayList<>();
            List<JSONObject> scans = new ArrayList<>();
            for (String jaw : List.of("upper", "lower")) {
                String path = crown.create.getString(jaw + "JawPath");
                if (!blank(path)) {
                    JSONObject m = new JSONObject(true);
                    String name = jaw + CloudStandIn.extension(path, ".stl");
                    m.put("fileName", name);
                    m.put("url", fileUrl("aicrown", crown.id, name));
                    scans.add(m);
                }
            }
            groups.add(group(1, scans));
            if (status(crown) == 4) {
                List<JSONObject> designs = new ArrayList<>();
                String ext = CloudStandIn.extension(firstNonBlank(crown.create.getString("lowerJawPath"), crown.create.getString("upperJawPath")), ".stl");
                for (JSONObject req : crown.create.getJSONArray("requirement").toJavaList(JSONObject.class)) {
                    String base = "Crown_" + req.getString("tooth");
                    JSONObject m = new JSONObject(true);
                    m.put("fileName", base + ext);
                    m.put("url", fileUrl("aicrown", crown.id, base + ext));
                    m.put("ini", fileUrl("aicrown", crown.id, base + ".ini"));
                    m.put("png", fileUrl("aicrown", crown.id, base + ".png"));
                    m.put("extend", fileUrl("aicrown", crown.id, base + ".up3dExtension"));
                    designs.add(m);
                }
                groups.add(group(2, designs));
            }
            return ok(groups);
        });
        r.get("/open/aiCrown/getNewestCollision", c -> {
            accounts.user(c);
            Crown crown = crown(c.qLong("orderId"));
            int round = crown.stlRounds.get();
            if (status(crown) != 4 && round == 0) {
                return ok("");
            }
            // The saved STLs are stored but never read. The collision picture is a placeholder
            // that CloudStandIn.png generates, and its name carries the saveStl count, so two
            // saves give collision-2.png.
            return ok(fileUrl("aicrown", crown.id, "collision-" + round + ".png"));
        });
        r.post("/open/aiCrown/saveStl", c -> {
            accounts.user(c);
            JSONObject b = c.obj();
            Crown crown = crown(b.getLong("orderId"));
            crown.stls = b;
            crown.stlRounds.incrementAndGet();
            return ok("saved");
        });

        // The job's files: the jaw models as sent, and per tooth a model made from the jaw it sits in, its
        // parameters (ini), a picture and its main direction (extend, beside the model as the station measures it);
        // collision pictures after saveStl.
        FILES.put("aicrown", (id, name) -> {
            Crown crown;
            try {
                crown = crowns.get(Long.valueOf(id));
            } catch (NumberFormatException e) {
                return null;
            }
            if (crown == null) {
                return null;
            }
            String base = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
            String ext = name.substring(base.length()).toLowerCase();
            if (base.equals("upper") || base.equals("lower")) {
                return CloudStandIn.s3Get(crown.create.getString(base + "JawPath"));
            }
            if (base.startsWith("collision-") && ext.equals(".png")) {
                return CloudStandIn.png(id + name);
            }
            Matcher mt = TOOTH.matcher(base);
            if (!base.startsWith("Crown_") || !mt.find()) {
                return null;
            }
            String tooth = mt.group();
            JSONObject req = crown.create.getJSONArray("requirement").toJavaList(JSONObject.class).stream()
                    .filter(q -> tooth.equals(q.getString("tooth"))).findFirst().orElse(null);
            if (req == null) {
                return null;
            }
            return switch (ext) {
                case ".ini" -> ini(crown, req).getBytes(StandardCharsets.UTF_8);
                case ".png" -> CloudStandIn.png(id + tooth);
                case ".up3dextension" -> extend(req).getBytes(StandardCharsets.UTF_8);
                // Each crown model is served as the whole jaw scan the tooth sits in, not as a
                // designed crown. For example, tooth 36 is in quadrant 3, so the lower jaw is
                // served, or the upper jaw if no lower jaw was sent. The .png and .ini files are
                // generated from the order rather than made by a design.
                default -> CloudStandIn.s3Get(jawOf(crown, tooth));
            };
        });
    }

    private Crown crown(Long id) {
        Crown crown = id == null ? null : crowns.get(id);
        if (crown == null) {
            throw new Refused(404, "no such AI-crown order: " + id);
        }
        return crown;
    }

    /** 0 created, 1-3 generating (one step a second after genCrown), 4 done. */
    private static int status(Crown crown) {
        if (crown.gen == null) {
            return 0;
        }
        long seconds = (System.currentTimeMillis() - crown.genAt) / 1000;
        return seconds >= 3 ? 4 : (int) seconds + 1;
    }

    private static JSONObject group(int type, List<JSONObject> models) {
        JSONObject g = new JSONObject(true);
        g.put("groupType", type);
        g.put("models", models);
        return g;
    }

    /** FDI quadrants 1, 2, 5, 6 are upper; 3, 4, 7, 8 lower; the other jaw if that one was not sent. */
    private static String jawOf(Crown crown, String tooth) {
        String upper = crown.create.getString("upperJawPath");
        String lower = crown.create.getString("lowerJawPath");
        return isUpper(tooth) ? firstNonBlank(upper, lower) : firstNonBlank(lower, upper);
    }

    private static boolean isUpper(String tooth) {
        return "1256".indexOf(tooth.charAt(0)) >= 0;
    }

    private static String firstNonBlank(String a, String b) {
        return blank(a) ? b : a;
    }

    private static String ini(Crown crown, JSONObject req) {
        JSONObject gen = crown.gen == null ? new JSONObject() : crown.gen;
        StringBuilder sb = new StringBuilder("[Crown]\n");
        sb.append("Tooth=").append(req.getString("tooth")).append('\n');
        sb.append("StyleType=").append(req.get("styleType")).append('\n');
        sb.append("Order=").append(crown.id).append('\n');
        for (String kind : List.of("crown", "inlay", "veneer")) {
            JSONObject p = gen.getJSONObject(kind);
            if (p == null) {
                continue;
            }
            sb.append('[').append(kind).append("]\n");
            p.forEach((k, v) -> sb.append(k).append('=').append(v).append('\n'));
        }
        return sb.toString();
    }

    /** The crown's main (insertion) direction, the mainDir the station's measuring reads: occlusal, down for upper teeth. */
    private static String extend(JSONObject req) {
        JSONObject e = new JSONObject(true);
        e.put("mainDir", List.of(0, 0, isUpper(req.getString("tooth")) ? -1 : 1));
        return e.toJSONString();
    }

    /**
     * Events "download-status" while the jaw models and margin line are not all in the OSS stand-in yet, then
     * "download-complete", or "download-timeout" after about 10 seconds.
     */
    private static void sse(Call c, Crown crown) throws IOException {
        HttpExchange ex = c.ex;
        ex.getResponseHeaders().set("Content-Type", "text/event-stream;charset=UTF-8");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            String result = "download-timeout";
            for (int i = 0; i < 20 && crown != null; i++) {
                List<String> missing = new ArrayList<>();
                for (String k : List.of("upperJawPath", "lowerJawPath", "marginPath")) {
                    String path = crown.create.getString(k);
                    if (!blank(path) && !CloudStandIn.s3Exists(path)) {
                        missing.add(path);
                    }
                }
                if (missing.isEmpty()) {
                    crown.downloaded = true;
                    result = "download-complete";
                    break;
                }
                event(out, "download-status", ok(missing));
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            JSONObject data = new JSONObject(true);
            data.put("isSuccess", "download-complete".equals(result));
            event(out, result, ok(data));
            CloudStandIn.log("SSE " + c.path + " order " + (crown == null ? c.q("orderId") + " (unknown)" : crown.id) + " -> " + result);
        } finally {
            ex.close();
        }
    }

    private static void event(OutputStream out, String name, JSONObject data) throws IOException {
        out.write(("event: " + name + "\ndata: " + data.toJSONString() + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    // ---------------------------------------------------------------- Updental

    /** Orders dentists sent to this lab: put in through /standin/updental/orders; the station receives or refuses them. */
    private final Map<Integer, JSONObject> updental = new ConcurrentHashMap<>();
    private final AtomicInteger updentalSeq = new AtomicInteger(3000);
    private static final List<String> INTERNAL = List.of("_dhDeleted", "_deleted", "_attachFiles", "orderOperationLogs");

    private void updental(Router r) {
        // The stand-in's own door for what a dentist would send (a test or the README puts orders in here).
        r.post("/standin/updental/orders", c -> {
            Object in = c.json();
            List<JSONObject> list = in instanceof JSONArray a ? a.toJavaList(JSONObject.class)
                    : in instanceof JSONObject o ? List.of(o) : List.of();
            List<Integer> ids = new ArrayList<>();
            for (JSONObject o : list) {
                JSONObject order = new JSONObject(true);
                order.putAll(o);
                int id = updentalSeq.incrementAndGet();
                order.put("id", id);
                order.put("orderId", id);
                order.putIfAbsent("status", 0);
                order.putIfAbsent("sendTime", now());
                order.putIfAbsent("hasChanged", false);
                if (order.get("zipUrl") == null && !blank(order.getString("zipPath"))) {
                    // The station takes the OSS key from between ".com/" and "?" of this address.
                    order.put("zipUrl", "https://" + CloudStandIn.S3_BUCKET + ".oss.example.com/" + order.getString("zipPath") + "?standin=1");
                }
                JSONArray logs = new JSONArray();
                logs.add(logEntry(order.getIntValue("status"), order.getLong("operationUserId")));
                order.put("orderOperationLogs", logs);
                updental.put(id, order);
                ids.add(id);
            }
            return ok(ids);
        });
        r.post("/chairSaas/DH/pageSentRecord", c -> {
            accounts.user(c);
            JSONObject b = c.obj();
            JSONObject filter = b.getJSONObject("filter");
            Integer status = filter == null ? null : filter.getInteger("status");
            List<JSONObject> rows = updental.values().stream()
                    .filter(o -> !o.getBooleanValue("_dhDeleted") && !o.getBooleanValue("_deleted"))
                    .filter(o -> status == null || status.equals(o.getInteger("status")))
                    .sorted(Comparator.comparingLong((JSONObject o) -> o.getLongValue("sendTime")).reversed())
                    .toList();
            int size = b.getInteger("size") == null || b.getInteger("size") < 1 ? 10 : b.getInteger("size");
            int current = b.getInteger("current") == null || b.getInteger("current") < 1 ? 1 : b.getInteger("current");
            List<JSONObject> out = rows.stream().skip((long) (current - 1) * size).limit(size).map(o -> view(o, false)).toList();
            return page(out, rows.size());
        });
        r.get("/chairSaas/DH/getOrderDetail", c -> {
            accounts.user(c);
            JSONObject o = updental.get(intQuery(c, "orderId"));
            return o == null || o.getBooleanValue("_deleted") ? none("no such order") : ok(view(o, true));
        });
        r.get("/chairSaas/DH/receiveSentOrder", c -> {
            long user = accounts.user(c).userId;
            receive(intQuery(c, "orderId"), user);
            return ok("received");
        });
        r.post("/chairSaas/DH/batchReceiveSentOrder", c -> {
            long user = accounts.user(c).userId;
            for (Integer id : c.arr().toJavaList(Integer.class)) {
                receive(id, user);
            }
            return ok("received");
        });
        r.post("/chairSaas/DH/refuseOrder", c -> {
            long user = accounts.user(c).userId;
            JSONObject b = c.obj();
            JSONObject o = order(b.getInteger("orderId"));
            synchronized (o) {
                o.put("status", 2);
                o.put("refuseReason", b.getString("refuseReason"));
                o.put("_attachFiles", b.get("attachFiles"));
                o.getJSONArray("orderOperationLogs").add(logEntry(2, user));
            }
            return ok(true);
        });
        r.get("/chairSaas/DH/getReceiveCompany", c -> {
            accounts.user(c);
            Map<Object, JSONObject> companies = new LinkedHashMap<>();
            for (JSONObject o : updental.values()) {
                if (o.get("companyId") != null) {
                    JSONObject co = new JSONObject(true);
                    co.put("companyId", o.get("companyId"));
                    co.put("companyName", o.get("companyName"));
                    companies.putIfAbsent(o.get("companyId"), co);
                }
            }
            return ok(new ArrayList<>(companies.values()));
        });
        r.get("/chairSaas/DH/getSentPartners", c -> {
            accounts.user(c);
            Map<Long, JSONObject> partners = new LinkedHashMap<>();
            for (JSONObject o : updental.values()) {
                Long uid = o.getLong("operationUserId");
                if (uid != null) {
                    Accounts.User u = accounts.byId(uid);
                    JSONObject p = new JSONObject(true);
                    p.put("userId", uid);
                    p.put("username", u != null ? u.account : o.getString("doctorName"));
                    partners.putIfAbsent(uid, p);
                }
            }
            return ok(new ArrayList<>(partners.values()));
        });
        r.post("/chairSaas/DH/batchDhDeleteSentOrder", c -> mark(c, "_dhDeleted", true));
        r.post("/chairSaas/DH/batchRestoreDhDelete", c -> mark(c, "_dhDeleted", false));
        r.post("/chairSaas/DH/batchDelete", c -> mark(c, "_deleted", true));
        for (String kind : List.of("Reject", "Accept")) {
            r.post("/house/externalOrder/sendUpdentalOrder" + kind + "Sms", c -> notice(c, "sms", kind, "phone"));
            r.post("/house/externalOrder/sendUpdentalOrder" + kind + "Email", c -> notice(c, "email", kind, "emailAddress"));
        }
    }

    private JSONObject order(Integer id) {
        JSONObject o = id == null ? null : updental.get(id);
        if (o == null || o.getBooleanValue("_deleted")) {
            throw new Refused(404, "no such Updental order: " + id);
        }
        return o;
    }

    private void receive(Integer id, long user) {
        JSONObject o = order(id);
        synchronized (o) {
            o.put("status", 1);
            o.put("receiveTime", now());
            o.getJSONArray("orderOperationLogs").add(logEntry(1, user));
        }
    }

    private JSONObject mark(Call c, String flag, boolean value) throws IOException {
        accounts.user(c);
        for (Integer id : c.arr().toJavaList(Integer.class)) {
            JSONObject o = updental.get(id);
            if (o != null) {
                o.put(flag, value);
            }
        }
        return ok(true);
    }

    private JSONObject notice(Call c, String channel, String kind, String toField) throws IOException {
        accounts.user(c);
        JSONObject b = c.obj();
        String to = "sms".equals(channel) ? (blank(b.getString("areaCode")) ? "" : "+" + b.getString("areaCode") + " ") + b.getString("phone")
                : b.getString(toField);
        CloudStandIn.send(channel, to, "Updental order " + ("Accept".equals(kind) ? "accepted" : "refused")
                + " (" + c.header("Accept-Language") + ")", JSON.toJSONString(b));
        return ok("sent");
    }

    private static JSONObject view(JSONObject o, boolean detail) {
        JSONObject v = new JSONObject(true);
        synchronized (o) {
            o.forEach((k, val) -> {
                if (!INTERNAL.contains(k) || (detail && "orderOperationLogs".equals(k))) {
                    v.put(k, val);
                }
            });
        }
        return v;
    }

    private static JSONObject logEntry(int status, Long user) {
        JSONObject l = new JSONObject(true);
        l.put("status", status);
        l.put("operationUserId", user);
        l.put("gmtCreate", now());
        return l;
    }

    // ---------------------------------------------------------------- intraoral contracts

    /** user id -> bound scanners. */
    private final Map<Long, Map<String, JSONObject>> contracts = new ConcurrentHashMap<>();
    private final AtomicLong contractSeq = new AtomicLong(7000);

    private void intraoral(Router r) {
        r.post("/chairSaas/intraoralContract/bind", c -> {
            Accounts.User u = accounts.user(c);
            JSONObject b = c.obj();
            String sn = b.getString("sn");
            if (blank(sn)) {
                throw new Refused(400, "sn is required");
            }
            Map<String, JSONObject> mine = contracts.computeIfAbsent(u.userId, k -> new ConcurrentHashMap<>());
            for (Map<String, JSONObject> other : contracts.values()) {
                if (other.values().stream().anyMatch(x -> sn.equals(x.getString("sn")))) {
                    throw new Refused(409, "scanner already bound: " + sn);
                }
            }
            JSONObject k = new JSONObject(true);
            k.put("id", contractSeq.incrementAndGet());
            k.put("companyId", u.companyNo == null ? null : Long.valueOf(u.companyNo.substring(1)));
            k.put("deviceType", "intraoral scanner");
            k.put("sn", sn);
            // No hardware id reaches the stand-in: the serial number stands for it.
            k.put("mcuId", sn);
            k.put("sentToCurrentLabNum", 0);
            k.put("deviceSentOrderNum", 0);
            k.put("scanOrderNum", 0);
            k.put("isPermissionUse", b.getBooleanValue("isPermissionUse"));
            k.put("gmtCreate", now());
            mine.put(sn, k);
            return ok("bound");
        });
        r.post("/chairSaas/intraoralContract/setIntraoralBeingLimited", c -> {
            contract(c, c.obj());
            return ok(true);
        });
        r.post("/chairSaas/intraoralContract/getContractList", c -> {
            Accounts.User u = accounts.user(c);
            JSONObject b = c.obj();
            List<JSONObject> all = new ArrayList<>(contracts.getOrDefault(u.userId, Map.of()).values());
            all.sort(Comparator.comparingLong(x -> x.getLongValue("id")));
            int size = b.getInteger("size") == null || b.getInteger("size") < 1 ? 10 : b.getInteger("size");
            int current = b.getInteger("current") == null || b.getInteger("current") < 1 ? 1 : b.getInteger("current");
            return page(all.stream().skip((long) (current - 1) * size).limit(size).toList(), all.size());
        });
        r.get("/chairSaas/intraoralContract/unBind", c -> {
            Accounts.User u = accounts.user(c);
            String mcu = c.q("mcuid");
            Map<String, JSONObject> mine = contracts.getOrDefault(u.userId, Map.of());
            return ok(mine.values().removeIf(x -> mcu != null && mcu.equals(x.getString("mcuId"))));
        });
    }

    private JSONObject contract(Call c, JSONObject b) {
        Accounts.User u = accounts.user(c);
        String mcu = b.getString("mcuId");
        String sn = b.getString("sn");
        JSONObject k = contracts.getOrDefault(u.userId, Map.of()).values().stream()
                .filter(x -> (mcu != null && mcu.equals(x.getString("mcuId"))) || (sn != null && sn.equals(x.getString("sn"))))
                .findFirst().orElseThrow(() -> new Refused(404, "no such scanner contract"));
        k.put("isPermissionUse", b.getBooleanValue("isPermissionUse"));
        return k;
    }

    // ---------------------------------------------------------------- Cuspy

    /** Sub-orders the station sent out; the first poll finds one in work, a later poll finds it done. */
    private static final class Sub {
        JSONObject send;
        int polls;
        int state = 1;
    }

    private final Map<String, Sub> subs = new ConcurrentHashMap<>();
    /** Model type of CAD models in the station. */
    private static final int CAD_MODEL = 3;

    private void cuspy(Router r) {
        r.post("/cuspy/house/addOrder", c -> {
            accounts.user(c);
            JSONObject b = c.obj();
            JSONObject base = b.getJSONObject("linkOrderBaseDto");
            // The station polls and recalls by its own sub-order number (sourceOrderNum); the lab's order number rides along.
            String num = base == null ? null : base.getString("sourceOrderNum");
            if (blank(num)) {
                throw new Refused(400, "linkOrderBaseDto.sourceOrderNum is required");
            }
            if (b.getJSONObject("scanFiles") == null || blank(b.getJSONObject("scanFiles").getString("url"))) {
                throw new Refused(400, "no scan file given");
            }
            Sub sub = new Sub();
            sub.send = b;
            subs.put(num, sub);
            return ok("accepted");
        });
        r.post("/cuspy/house/orderInfo", c -> {
            accounts.user(c);
            JSONArray nums = c.obj().getJSONArray("labNums");
            List<JSONObject> out = new ArrayList<>();
            if (nums != null) {
                for (Object n : nums) {
                    Sub sub = subs.get(String.valueOf(n));
                    if (sub == null) {
                        continue;
                    }
                    synchronized (sub) {
                        // The lab's work is simulated by counting polls: the first orderInfo poll
                        // reports state 1, and the second and later polls report 2. The finished
                        // models that receiveDto builds all point at the scan URL that was sent,
                        // not at designed files.
                        sub.polls++;
                        if (sub.state == 1 && sub.polls >= 2) {
                            sub.state = 2;
                        }
                        out.add(receiveDto(String.valueOf(n), sub));
                    }
                }
            }
            return ok(out);
        });
        r.post("/cuspy/house/recallOrder", c -> {
            accounts.user(c);
            String num = c.obj().getString("labNums");
            Sub sub = num == null ? null : subs.get(num);
            if (sub == null) {
                throw new Refused(404, "no such sub-order: " + num);
            }
            synchronized (sub) {
                if (sub.state == 2) {
                    throw new Refused(409, "the sub-order is finished already");
                }
                sub.state = 5;
            }
            return ok("recalled");
        });
    }

    /** The finished result is made from what was sent: its teeth, and the scan it was sent as each tooth's model. */
    private static JSONObject receiveDto(String num, Sub sub) {
        JSONObject base = sub.send.getJSONObject("linkOrderBaseDto");
        JSONObject scan = sub.send.getJSONObject("scanFiles");
        JSONObject o = new JSONObject(true);
        o.put("labTradeinfoNum", num);
        o.put("cadType", base.get("cadType"));
        o.put("isFinished", sub.state);
        List<JSONObject> teeth = new ArrayList<>();
        List<JSONObject> models = new ArrayList<>();
        if (sub.state == 2) {
            JSONArray sent = sub.send.getJSONArray("teeth");
            List<JSONObject> list = sent == null ? List.of() : sent.toJavaList(JSONObject.class);
            String ext = CloudStandIn.extension(firstNonBlank(scan.getString("name"), scan.getString("url")), ".zip");
            for (int i = 0; i < list.size(); i++) {
                JSONObject t = list.get(i);
                JSONObject tooth = new JSONObject(true);
                tooth.put("styleUnitId", i + 1);
                tooth.put("sourceId", i + 1);
                for (String k : List.of("tooth", "styleTypeId", "repairType", "colorName", "materialTypeName",
                        "finishMaterialName", "brandName", "brandModelName")) {
                    tooth.put(k, t.get(k));
                }
                tooth.put("missingTeeth", false);
                teeth.add(tooth);
                JSONObject m = new JSONObject(true);
                m.put("styleUnitId", i + 1);
                m.put("type", CAD_MODEL);
                m.put("name", num + "_" + t.getString("tooth") + ext);
                m.put("path", scan.getString("url"));
                m.put("size", blank(scan.getString("size")) ? null : Long.valueOf(scan.getString("size").trim()));
                models.add(m);
            }
        }
        o.put("teeth", teeth);
        o.put("cadFileDto", models);
        return o;
    }

    // ---------------------------------------------------------------- software releases

    private void software(Router r) {
        JSONObject cat = CloudStandIn.catalogue().getJSONObject("software");
        // The programs the appbox lists.
        r.get("/chairSaas/appBoxSoftWareModel/getSorealSoftWareList", c -> ok(cat.getJSONArray("soreal")));
        r.get("/chairSaas/appBoxSoftWareModel/getAppBoxSoftWareDetail", c -> cat.getJSONArray("appbox").toJavaList(JSONObject.class).stream()
                .filter(p -> p.getLong("productId").equals(c.qLong("productId"))).findFirst().map(CloudStandIn::ok)
                .orElseGet(() -> none("no such software: " + c.q("productId"))));
        // For the station's config.server.softwareReleaseApi (product id appended) and softwareProductApi: the
        // latest release of each product the station's download codes name (scanner 6, intraoral 21, CAD 2, CAM 3).
        r.get("/software/release/{productId}", c -> {
            // Releases come from the fixed SOFTWARE table, not from a release store. Any product
            // id other than 2, 3, 6 and 21 gets "no data", and each packageUrl is built from the
            // table's name and version.
            String[] p = SOFTWARE.get(c.var("productId"));
            if (p == null) {
                return none("no release of product " + c.var("productId"));
            }
            JSONObject release = new JSONObject(true);
            release.put("productId", c.var("productId"));
            release.put("versionName", p[1]);
            release.put("packageUrl", "software/" + p[0].replace(' ', '-') + "-" + p[1] + ".exe");
            return ok(release);
        });
        r.get("/software/products", c -> {
            List<JSONObject> list = new ArrayList<>();
            SOFTWARE.forEach((id, p) -> {
                JSONObject o = new JSONObject(true);
                o.put("id", id);
                o.put("name", p[0]);
                o.put("logo", fileUrl("software-logo", id, "logo.png"));
                list.add(o);
            });
            return ok(list);
        });
        FILES.put("software-logo", (id, name) -> SOFTWARE.containsKey(id) ? CloudStandIn.png("software" + id) : null);
    }

    /** Product id: name and latest version. */
    private static final Map<String, String[]> SOFTWARE = new LinkedHashMap<>(Map.of(
            "2", new String[]{"Dental CAD", "3.2.1"}, "3", new String[]{"Dental CAM", "2.8.0"},
            "6", new String[]{"Lab Scanner", "5.1.4"}, "21", new String[]{"Intraoral Scanner", "1.9.2"}));

    private static Integer intQuery(Call c, String name) {
        Long v = c.qLong(name);
        if (v == null) {
            throw new Refused(400, name + " is required");
        }
        return v.intValue();
    }
}
