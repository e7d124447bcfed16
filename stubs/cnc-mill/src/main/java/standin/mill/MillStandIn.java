// Stand-in for a CNC mill's control host (a device that can't be had here). Own code: it speaks the protocol of the
// CNC library stand-in (stubs/cnc-networkhandler), over loopback or the LAN.
package standin.mill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One CNC control host driving one mill (hardwareCode) with a number of material silos.
 * <ul>
 * <li>UDP (default port 10610): answers {"cmd":"scan"} with its description and {"cmd":"switchMode","port","mode"};
 * mode 3 connects it to the station at the datagram's sender address and the given port, mode 1 disconnects it.</li>
 * <li>Connecting: registers the mill ({@code POST /cnc-device/saveEquipmentInfo}), asks the station for its push
 * websocket ({@code POST /cnc-lan/getWebSocketUrl}) and opens it (answers "ping" with "pong"), reports running status, tools, silos and
 * idle state, and pulls its queue.</li>
 * <li>Commands ({"command","hardwareCode","data"} on the websocket): hasChanged → pulls the queue and downloads the
 * NC files marked for download, reporting each as downloaded (2); ncDownloadStatus → reports it; start → reports
 * the download status, START, progress, FINISH and idle; suspend → PAUSE, the NC held where it stopped until a start
 * (START again) or a reset (given up, idle); reset, makeZero, calibration → maintenance reports; knives →
 * takes the tools and reports them; refueling, clearMillingCode → silo reports. The others are only recorded.</li>
 * </ul>
 * Run: {@code MillStandIn [udpPort [cncMark [hardwareCode [subModel [siloCount]]]]]}.
 */
public class MillStandIn {

    public final String cncMark;

    public final String hardwareCode;

    public final String subModel;

    public final int siloCount;

    /** Pause between two progress reports of a started NC, during a calibration, and before a reset is reported. */
    public volatile long stepMillis = 1000;

    /** When set, a started NC waits for it before reporting its finish. */
    public volatile CountDownLatch finishGate;

    /** Pings answered on the push websocket. */
    public final AtomicInteger pings = new AtomicInteger();

    private final List<JSONObject> commands = new CopyOnWriteArrayList<>();

    private final List<String> refused = new CopyOnWriteArrayList<>();

    private final Map<Long, String> ncPaths = new ConcurrentHashMap<>();

    private final Set<Long> downloaded = ConcurrentHashMap.newKeySet();

    private final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    private final ExecutorService replies = Executors.newCachedThreadPool(MillStandIn::daemon);

    private final ExecutorService spindle = Executors.newSingleThreadExecutor(MillStandIn::daemon);

    private volatile JSONArray knives = new JSONArray();

    private volatile boolean autoChange = true;

    private volatile JSONObject queue;

    private volatile Long milling;

    private volatile boolean suspended;

    /** Guards the hold of a paused NC; aborted tells the held NC that a reset gave it up. */
    private final Object held = new Object();

    private volatile boolean aborted;

    private volatile String station;

    private volatile WebSocket ws;

    private DatagramSocket udp;

    public MillStandIn(String cncMark, String hardwareCode, String subModel, int siloCount) {
        this.cncMark = cncMark;
        this.hardwareCode = hardwareCode;
        this.subModel = subModel;
        this.siloCount = siloCount;
        for (int i = 1; i <= 4; i++) {
            knives.add(knife(i, 0, 100));
        }
    }

    public static void main(String[] args) throws Exception {
        MillStandIn mill = new MillStandIn(arg(args, 1, "CNC-1"), arg(args, 2, "SN-1"), arg(args, 3, "2-7-1"),
                Integer.parseInt(arg(args, 4, "6")));
        int port = mill.start(new InetSocketAddress(Integer.parseInt(arg(args, 0, "10610"))));
        mill.log("mill " + mill.hardwareCode + " (" + mill.subModel + ") waits on UDP " + port
                + " for a scan and a connect from the station");
        Thread.currentThread().join();
    }

    /** Listens for the station's datagrams; returns the UDP port. */
    public int start(InetSocketAddress bind) throws IOException {
        udp = new DatagramSocket(bind);
        Thread thread = new Thread(this::serveUdp, "mill-udp-" + cncMark);
        thread.setDaemon(true);
        thread.start();
        return udp.getLocalPort();
    }

    public void stop() {
        udp.close();
        disconnect();
    }

    public int udpPort() {
        return udp.getLocalPort();
    }

    public boolean isConnected() {
        return ws != null;
    }

    /** The commands received on the websocket, oldest first. */
    public List<JSONObject> commands() {
        return commands;
    }

    /** The device messages the station did not answer with true or a body (route: answer), oldest first. */
    public List<String> refused() {
        return refused;
    }

    /** The last queue pulled from the station. */
    public JSONObject queue() {
        return queue;
    }

    private void serveUdp() {
        byte[] buffer = new byte[65507];
        while (!udp.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            JSONObject request;
            try {
                udp.receive(packet);
                request = JSON.parseObject(new String(packet.getData(), packet.getOffset(), packet.getLength(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                return;
            } catch (RuntimeException e) {
                continue;
            }
            JSONObject reply = new JSONObject(true);
            reply.put("cmd", request.getString("cmd"));
            if ("scan".equals(request.getString("cmd"))) {
                reply.put("cnc", describe());
            } else if ("switchMode".equals(request.getString("cmd"))) {
                int mode = request.getIntValue("mode");
                reply.put("mode", mode);
                InetAddress sender = packet.getAddress();
                String host = sender instanceof Inet6Address ? "[" + sender.getHostAddress() + "]" : sender.getHostAddress();
                String base = "http://" + host + ":" + request.getInteger("port");
                log("switch to mode " + mode + " from " + base);
                if (mode == 3) {
                    replies.execute(task(() -> connect(base)));
                } else if (mode == 1) {
                    replies.execute(task(this::disconnect));
                }
            } else {
                continue;
            }
            byte[] data = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
            try {
                udp.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
            } catch (IOException e) {
                log("reply failed: " + e);
            }
        }
    }

    private JSONObject describe() {
        JSONObject equipment = new JSONObject(true);
        equipment.put("subModel", subModel);
        equipment.put("status", "1");
        JSONObject cnc = new JSONObject(true);
        String name;
        try {
            name = InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            name = "mill";
        }
        cnc.put("id", name);
        cnc.put("rid", station == null ? "" : URI.create(station).getHost());
        cnc.put("cncMark", cncMark);
        cnc.put("type", "1");
        cnc.put("ver", "1.0.0");
        cnc.put("equipments", List.of(equipment));
        return cnc;
    }

    /** Registers with the station at base (http://host:port) and opens the push websocket. */
    public synchronized void connect(String base) {
        disconnect();
        station = base;
        JSONObject info = new JSONObject(true);
        info.put("hardwareCode", hardwareCode);
        info.put("cncMark", cncMark);
        info.put("cncVersion", "1.0.0");
        info.put("axes", 5);
        info.put("jig", 1);
        info.put("subModel", subModel);
        post("saveEquipmentInfo", List.of(info));
        JSONObject lan = new JSONObject(true);
        lan.put("hardwareCode", hardwareCode);
        lan.put("cncMark", cncMark);
        String url = ((JSONObject) post("/cnc-lan/getWebSocketUrl", lan)).getString("url");
        ws = http.newWebSocketBuilder().buildAsync(URI.create(url), new Listener()).join();
        JSONObject status = body();
        status.put("runningStatus", 1);
        status.put("cleaner", 1);
        status.put("saveDoor", 1);
        status.put("pressure", 1);
        status.put("binDoor", 1);
        post("runningStatus", status);
        reportKnives();
        reportSilos(true);
        callback(0);
        pullQueue();
        log("connected to " + base);
    }

    /** Back to local mode: closes the push websocket. */
    public synchronized void disconnect() {
        WebSocket socket = ws;
        ws = null;
        if (socket != null) {
            socket.sendClose(WebSocket.NORMAL_CLOSURE, "local mode").join();
            log("disconnected");
        }
    }

    private void onMessage(String message) {
        if ("ping".equals(message)) {
            pings.incrementAndGet();
            send("pong");
            return;
        }
        JSONObject command = JSON.parseObject(message);
        commands.add(command);
        JSONObject data = command.getJSONObject("data");
        log("command " + message);
        switch (command.getString("command")) {
            case "hasChanged" -> replies.execute(task(this::pullQueue));
            case "ncDownloadStatus" -> replies.execute(task(() -> reportDownload(data.getLong("ncFileId"))));
            case "start" -> {
                Long nc = data.getLong("ncFileId");
                if (suspended && nc.equals(milling)) {
                    replies.execute(task(() -> {
                        release(false);
                        updateQueue(5, nc);
                    }));
                } else {
                    spindle.execute(task(() -> mill(nc)));
                }
            }
            case "suspend" -> replies.execute(task(() -> {
                Long nc = milling;
                if (nc != null) {
                    suspended = true;
                    updateQueue(8, nc);
                }
            }));
            // the reset takes the machine a moment: it is reported once done, after the station has reset its queue
            case "reset" -> replies.execute(task(() -> {
                release(true);
                Thread.sleep(stepMillis);
                maintain(4);
            }));
            case "makeZero" -> replies.execute(task(() -> maintain(1)));
            case "calibration" -> replies.execute(task(this::calibrate));
            case "knives" -> replies.execute(task(() -> {
                autoChange = Boolean.TRUE.equals(data.getBoolean("autoChange"));
                knives = data.getJSONArray("knives");
                reportKnives();
            }));
            case "refueling" -> replies.execute(task(() -> {
                JSONObject trade = body();
                trade.put("isCalibration", 0);
                trade.put("calibrationSilo", 0);
                trade.put("isRefueling", 1);
                trade.put("millingSilo", data.getInteger("start"));
                post("updateTradeEquipment", trade);
            }));
            case "clearMillingCode" -> replies.execute(task(() -> reportSilos(false)));
            default -> {
                // loose, sprayWater, resetKnife, disassembly, resetManipulator, clear: done at the machine
            }
        }
    }

    /** Pulls the queue and downloads what the station marks for download. */
    public void pullQueue() {
        JSONObject pulled = (JSONObject) post("getProcessingQueue", body());
        queue = pulled;
        for (String part : new String[]{"inProcess", "toBeProcessed"}) {
            for (JSONObject cam : pulled.getJSONArray(part).toJavaList(JSONObject.class)) {
                for (JSONObject nc : cam.getJSONArray("list").toJavaList(JSONObject.class)) {
                    ncPaths.put(nc.getLong("id"), nc.getString("path"));
                    if (nc.getIntValue("isDownload") == 1 && !downloaded.contains(nc.getLong("id"))) {
                        download(nc.getLong("id"));
                    }
                }
            }
        }
    }

    private void download(Long ncFileId) {
        String path = ncPaths.get(ncFileId);
        if (path == null) {
            return;
        }
        try {
            HttpResponse<byte[]> file = http.send(HttpRequest.newBuilder(URI.create(path)).build(), HttpResponse.BodyHandlers.ofByteArray());
            if (file.statusCode() != 200) {
                log("download of NC " + ncFileId + " failed: HTTP " + file.statusCode());
                return;
            }
            log("downloaded NC " + ncFileId + " (" + file.body().length + " bytes)");
        } catch (IOException | InterruptedException e) {
            log("download of NC " + ncFileId + " failed: " + e);
            return;
        }
        downloaded.add(ncFileId);
        reportDownload(ncFileId);
    }

    private void reportDownload(Long ncFileId) {
        JSONObject status = body();
        status.put("queueId", ncFileId);
        status.put("ncDownloadStatus", downloaded.contains(ncFileId) ? 2 : 0);
        post("ncDownloadStatus", status);
    }

    /** Starts an NC from the machine's own panel (no command from the station). */
    public void startOnPanel(long ncFileId) {
        spindle.execute(task(() -> mill(ncFileId)));
    }

    private void mill(Long ncFileId) throws InterruptedException {
        if (downloaded.contains(ncFileId)) {
            reportDownload(ncFileId);
        } else {
            download(ncFileId);
        }
        milling = ncFileId;
        suspended = false;
        aborted = false;
        updateQueue(5, ncFileId);
        progress(ncFileId, "50");
        Thread.sleep(stepMillis);
        synchronized (held) {
            while (suspended) {
                held.wait();
            }
        }
        if (aborted) {
            milling = null;
            callback(0);
            return;
        }
        progress(ncFileId, "100");
        CountDownLatch gate = finishGate;
        if (gate != null) {
            gate.await();
        }
        milling = null;
        updateQueue(4, ncFileId);
        callback(0);
    }

    /** Lets a paused NC go on, or on a reset gives it up. */
    private void release(boolean reset) {
        synchronized (held) {
            if (suspended) {
                aborted = reset;
                suspended = false;
                held.notifyAll();
            }
        }
    }

    private void progress(Long ncFileId, String progress) {
        JSONObject info = body();
        info.put("isCalibration", 0);
        info.put("isSuspend", suspended ? 1 : 0);
        info.put("queueId", ncFileId);
        info.put("progress", progress);
        info.put("rowNum", Integer.parseInt(progress) * 10);
        info.put("surplusTime", 100 - Integer.parseInt(progress));
        info.put("surplueTimeTotal", 100);
        info.put("mainAxisSpeed", "40000");
        post("processingInformation", info);
    }

    private void calibrate() throws InterruptedException {
        maintain(2);
        callback(3);
        Thread.sleep(stepMillis);
        maintain(3);
        callback(0);
    }

    private void updateQueue(int type, Long ncFileId) {
        JSONObject update = body();
        update.put("type", type);
        update.put("ncQueueIds", List.of(ncFileId));
        post("updateCncQueue", update);
    }

    /** Reports the machine state (scene code: 0 idle, 2 milling, 3 calibrating, 4 fault ...). */
    public void callback(int code) {
        JSONObject req = body();
        req.put("cncMark", cncMark);
        req.put("code", code);
        post("callback", req);
    }

    /** Reports a maintenance (1 make zero, 2 calibration start, 3 calibration end, 4 reset). */
    public void maintain(int type) {
        JSONObject req = body();
        req.put("maintainType", type);
        req.put("maintainTime", (int) (System.currentTimeMillis() / 1000));
        post("maintain", req);
    }

    public void fault(String errCode, String errMsg) {
        JSONObject req = body();
        req.put("errCode", errCode);
        req.put("errMsg", errMsg);
        req.put("errTime", (int) (System.currentTimeMillis() / 1000));
        req.put("sendToUser", true);
        post("fault", req);
    }

    public void reportKnives() {
        JSONObject req = body();
        req.put("cncMark", cncMark);
        req.put("autoChange", autoChange);
        req.put("knives", knives);
        post("knives", req);
    }

    /** Reports every silo as holding material (or all empty). */
    public void reportSilos(boolean loaded) {
        JSONObject req = body();
        req.put("calibrationSilo", 0);
        req.put("millingSilo", 0);
        JSONArray silos = new JSONArray();
        for (int i = 1; i <= siloCount; i++) {
            JSONObject silo = new JSONObject(true);
            silo.put("siloCode", i);
            silo.put("cncSiloStatus", loaded);
            silos.add(silo);
        }
        req.put("cncSilo", silos);
        post("updateCncSiloStatus", req);
    }

    /** Sends one device message to the station ({@code POST /cnc-device/<route>}, or a route given as a path) and returns its parsed answer. */
    public Object post(String route, Object body) {
        String base = station;
        if (base == null) {
            throw new IllegalStateException("not connected to a station");
        }
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + (route.startsWith("/") ? route : "/cnc-device/" + route)))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(JSON.toJSONString(body))).build();
        try {
            HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
            Object answer = response.body().isEmpty() ? null : JSON.parse(response.body());
            if (response.statusCode() != 200 || Boolean.FALSE.equals(answer) || answer instanceof JSONObject a && a.containsKey("code")) {
                log(route + " answered HTTP " + response.statusCode() + ": " + response.body());
                refused.add(route + ": " + response.body());
            }
            return answer;
        } catch (IOException e) {
            throw new IllegalStateException(route + " failed", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(route + " interrupted", e);
        }
    }

    private JSONObject body() {
        JSONObject body = new JSONObject(true);
        body.put("hardwareCode", hardwareCode);
        return body;
    }

    private static JSONObject knife(int num, int usedTime, int serviceLife) {
        JSONObject knife = new JSONObject(true);
        knife.put("knifeNum", num);
        knife.put("spare", 0);
        knife.put("usedTime", usedTime);
        knife.put("serviceLife", serviceLife);
        return knife;
    }

    private void send(String text) {
        WebSocket socket = ws;
        if (socket != null) {
            synchronized (commands) {
                socket.sendText(text, true).join();
            }
        }
    }

    private Runnable task(Step step) {
        return () -> {
            try {
                step.run();
            } catch (Exception e) {
                log("failed: " + e);
            }
        };
    }

    private void log(String line) {
        System.out.println("[mill " + cncMark + "] " + line);
    }

    private static String arg(String[] args, int i, String fallback) {
        return args.length > i ? args[i] : fallback;
    }

    private static Thread daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "mill");
        thread.setDaemon(true);
        return thread;
    }

    private interface Step {
        void run() throws Exception;
    }

    private class Listener implements WebSocket.Listener {

        private final StringBuilder text = new StringBuilder();

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            text.append(data);
            if (last) {
                String message = text.toString();
                text.setLength(0);
                try {
                    onMessage(message);
                } catch (RuntimeException e) {
                    log("bad message " + message + ": " + e);
                }
            }
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            if (ws == webSocket) {
                ws = null;
            }
            return null;
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            if (ws == webSocket) {
                ws = null;
            }
        }
    }
}
