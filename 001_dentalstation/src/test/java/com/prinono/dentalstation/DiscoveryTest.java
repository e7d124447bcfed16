/*
 * Tests how a station decides and shows that it serves on the LAN. The hotspot's connectable flag
 * and setServer switch isServer, and the connection checks report a peer that does not answer. The
 * UDP finder answers 8-byte probes with a framed JSON reply. Identity and diagnostic routes are
 * also checked. The finder test points the live finder bean at a free port through reflection and
 * must put back its socket, port, flag and hotspot afterwards, because the Spring context is
 * shared with later tests.
 */
package com.prinono.dentalstation;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.prinono.dentalstation.service.ServerFinderService;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.MediaType;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/** LAN hotspot and server discovery (HTTP and the UDP server finder), server identity and diagnostics. */
class DiscoveryTest extends StationTest {

    /** An address of no host (TEST-NET-1): every loopback address would reach a station running here on 10600. */
    static final String NOBODY = "192.0.2.1";

    /**
     * The real port of the running server, needed because responseAddr is called over real HTTP
     * rather than MockMvc.
     */
    @LocalServerPort
    int port;

    @Autowired
    ServerFinderService finder;

    @Test
    void hotspotDecidesWhetherThisStationServes() throws Exception {
        JSONObject hotSpot = body(get("/hotSpot/getMyHotSpot")).getJSONObject("data");
        assertThat(hotSpot.getString("name")).isNotBlank();
        String id = hotSpot.getString("id");
        body(json("/hotSpot/updateMyHotSpot", "{\"id\":\"" + id + "\",\"name\":\"LAB-PC-01\",\"isConnectable\":true}"));
        assertThat(body(get("/hotSpot/getMyHotSpot")).getJSONObject("data").getString("name")).isEqualTo("LAB-PC-01");
        // A connectable hotspot makes this station a server; setServer can also switch it on, and
        // both are reset before the end.
        assertThat(body(get("/server/isServer")).getBoolean("data")).isTrue();
        body(json("/hotSpot/updateMyHotSpot", "{\"id\":\"" + id + "\",\"name\":\"LAB-PC-01\",\"isConnectable\":false}"));
        assertThat(body(get("/server/isServer")).getBoolean("data")).isFalse();
        body(get("/server/setServer").param("isServer", "true"));
        assertThat(body(get("/server/isServer")).getBoolean("data")).isTrue();
        body(get("/server/setServer").param("isServer", "false"));
        // Saving the hotspot as first read puts back its name and flag for later tests.
        body(json("/hotSpot/updateMyHotSpot", hotSpot.toJSONString()));

        HttpResponse<String> addr = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/common/responseAddr")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertThat(JSON.parseObject(addr.body()).getString("data")).isEqualTo("127.0.0.1:" + port);
        // the connection checks call port 10600 of the other side; nothing answers there
        JSONObject a = body(json("/server/connectCheckA", "{\"ip\":\"" + NOBODY + "\"}"));
        assertThat(a.getInteger("code")).isEqualTo(1035);
        // The message joins the local address, "≠>" and the address that could not be reached.
        assertThat(a.getString("msg")).isEqualTo("127.0.0.1≠>" + NOBODY);
        // The post-processor sets the request's remote address, so check B tries to reach NOBODY
        // and fails with code 500.
        JSONObject b = body(get("/server/connectCheckB").with(r -> {
            r.setRemoteAddr(NOBODY);
            return r;
        }));
        assertThat(b.getInteger("code")).isEqualTo(500);
        assertThat(b.getString("msg")).isEqualTo("127.0.0.1≠>" + NOBODY);
    }

    @Test
    void serverFinderAnswersProbesOnTheLan() throws Exception {
        // Unwraps the Spring proxy so reflection reads and writes the bean's own fields.
        Object target = AopTestUtils.getTargetObject(finder);
        // The socket in place before the test, put back in the finally block.
        Object socket = ReflectionTestUtils.getField(target, "server");
        int udpPort;
        // Binding port 0 then closing the socket yields a port that was just free for the finder
        // to use.
        try (DatagramSocket s = new DatagramSocket()) {
            udpPort = s.getLocalPort();
        }
        ReflectionTestUtils.setField(target, "findServerPort", udpPort);
        ReflectionTestUtils.setField(target, "enabled", true);
        String hotSpotId = body(get("/hotSpot/getMyHotSpot")).getJSONObject("data").getString("id");
        String name = body(get("/hotSpot/getMyHotSpot")).getJSONObject("data").getString("name");
        try (DatagramSocket probe = new DatagramSocket()) {
            probe.setSoTimeout(1500);
            // The station must not serve and must hold no callback data before the finder starts,
            // so only the sources' own rules decide the replies.
            body(get("/server/setServer").param("isServer", "false"));
            finder.removeCallbackData();
            finder.start();

            // Source 1 is answered even while this station is not a server: the reply has the
            // hotspot name, the port echoed and the same serverId as the HTTP route.
            JSONObject reply = probe(probe, udpPort, "UP3D", 1);
            assertThat(reply.getString("terminal")).isEqualTo(name);
            assertThat(reply.getInteger("port")).isEqualTo(udpPort);
            assertThat(reply.getString("serverId")).isEqualTo(body(get("/server/serverId")).getString("data"));
            // another station is answered only while this one serves
            assertThat(probe(probe, udpPort, "UP3D", 4)).isNull();
            body(json("/hotSpot/updateMyHotSpot", "{\"id\":\"" + hotSpotId + "\",\"name\":\"LAB-PC-02\",\"isConnectable\":true}"));
            assertThat(probe(probe, udpPort, "UP3D", 4).getString("terminal")).isEqualTo("LAB-PC-02");
            // Source 3 gets no reply even while serving, and a wrong magic gets none at all.
            assertThat(probe(probe, udpPort, "UP3D", 3)).isNull();
            assertThat(probe(probe, udpPort, "XXXX", 1)).isNull();
        } finally {
            // Restores the finder: disabled, the socket opened by start closed, the old socket and
            // port 0 put back, and the hotspot reset to its name and not connectable.
            ReflectionTestUtils.setField(target, "enabled", false);
            ((DatagramSocket) ReflectionTestUtils.getField(target, "server")).close();
            ReflectionTestUtils.setField(target, "server", socket);
            ReflectionTestUtils.setField(target, "findServerPort", 0);
            body(json("/hotSpot/updateMyHotSpot", "{\"id\":\"" + hotSpotId + "\",\"name\":\"" + name + "\",\"isConnectable\":false}"));
        }
    }

    @Test
    void serverIdentityAndDiagnostics() throws Exception {
        String serverId = body(get("/server/serverId")).getString("data");
        // Two reads give the same non-blank id, so the id is fixed rather than made per request.
        assertThat(serverId).isNotBlank().isEqualTo(body(get("/server/serverId")).getString("data"));
        assertThat(body(get("/server/apiEnv")).getString("data")).isEqualTo("api-dev");
        assertThat(body(get("/server/env")).getString("data")).isEqualTo("dev");
        assertThat(body(get("/server/hasNet")).getBoolean("data")).isTrue();
        assertThat(body(get("/server/isOfflineMode")).getBoolean("data")).isFalse();
        // Expects code 1041 from the dongle check.
        assertThat(body(get("/server/dongleVerify")).getInteger("code")).isEqualTo(1041);
        // exploded classes here, not the jar
        assertThat(body(get("/server/compileInfo")).getInteger("code")).isEqualTo(500);
        // its fixed https host has no stand-in in the tests
        assertThat(body(get("/server/serverOnline")).getInteger("code")).isEqualTo(1031);
    }

    /** Sends MAGIC + source as the finder expects; the reply is MAGIC(4) + PORT(4) + LENGTH(4) + JSON, or null if none came. */
    private static JSONObject probe(DatagramSocket probe, int port, String magic, int source) throws Exception {
        // The magic must have at least 4 ASCII characters or arraycopy throws; byte 4 holds the
        // source, and bytes 5 to 7 stay zero.
        byte[] out = new byte[8];
        System.arraycopy(magic.getBytes(StandardCharsets.US_ASCII), 0, out, 0, 4);
        out[4] = (byte) source;
        probe.send(new DatagramPacket(out, out.length, InetAddress.getLoopbackAddress(), port));
        byte[] in = new byte[2048];
        DatagramPacket packet = new DatagramPacket(in, in.length);
        try {
            probe.receive(packet);
        } catch (SocketTimeoutException e) {
            return null;
        }
        // Wraps only the bytes received, so leftover zeros in the 2048-byte buffer are never read.
        ByteBuffer buffer = ByteBuffer.wrap(in, 0, packet.getLength());
        byte[] m = new byte[4];
        buffer.get(m);
        assertThat(new String(m, StandardCharsets.US_ASCII)).isEqualTo("UP3D");
        // ByteBuffer reads big-endian by default, so the port and length are taken as
        // network-order ints.
        assertThat(buffer.getInt()).isEqualTo(port);
        // The length field sizes the JSON: a length of 40 reads exactly 40 bytes after the
        // twelve-byte header.
        byte[] json = new byte[buffer.getInt()];
        buffer.get(json);
        return JSON.parseObject(new String(json, StandardCharsets.UTF_8));
    }

    private static MockHttpServletRequestBuilder json(String url, String body) {
        return post(url).contentType(MediaType.APPLICATION_JSON).content(body);
    }
}
