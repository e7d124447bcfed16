// Part of a small stand-in for the maker's CNC library (own code written from the station's callers).
package com.prinono.cnc.networkhandler.operation.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.prinono.cnc.networkhandler.model.response.CncScanRes;
import com.prinono.cnc.networkhandler.model.response.SwitchModeResp;
import com.prinono.cnc.networkhandler.operation.UDPSendService;
import com.prinono.cnc.networkhandler.packet.exception.NoUDPResponseException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

/**
 * UDP towards CNC hosts. A host listens on UDP {@link #CNC_UDP_PORT} (system property {@code cnc.udp.port}
 * overrides it, e.g. for a stand-in on a free port); every datagram is one UTF-8 JSON object and
 * the host answers to the sender's address and port:
 * <ul>
 * <li>scan: {"cmd":"scan"} → {"cmd":"scan","cnc":{"id","rid","cncMark","type","ver",
 * "equipments":[{"subModel","status"}]}}. The probe goes to the broadcast address of each given local address's
 * subnet (255.255.255.255 for the wildcard address) and to 127.0.0.1; ip and port of a result are the reply's
 * sender.</li>
 * <li>switch mode: {"cmd":"switchMode","hostname":server name,"port":server port,"mode":n} →
 * {"cmd":"switchMode","mode":n}. Mode 3: connect to this server (the datagram's sender address, or hostname, at
 * port); mode 1: back to local mode.</li>
 * </ul>
 */
@Slf4j
public class UDPSendServiceImpl implements UDPSendService {

    public static final int CNC_UDP_PORT = 10610;

    private static int cncUdpPort() {
        return Integer.getInteger("cnc.udp.port", CNC_UDP_PORT);
    }

    private static final int MAX_DATAGRAM = 65507;

    @Override
    public List<CncScanRes> scanCnc(List<InetAddress> localAddresses, int delay) {
        List<CncScanRes> result = new ArrayList<>();
        JSONObject probe = new JSONObject(true);
        probe.put("cmd", "scan");
        byte[] data = probe.toJSONString().getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            for (InetAddress target : scanTargets(localAddresses)) {
                try {
                    socket.send(new DatagramPacket(data, data.length, target, cncUdpPort()));
                } catch (IOException e) {
                    log.warn("scan probe to {} failed: {}", target, e.getMessage());
                }
            }
            long deadline = System.currentTimeMillis() + delay * 1000L;
            byte[] buffer = new byte[MAX_DATAGRAM];
            while (true) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
                socket.setSoTimeout((int) left);
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    break;
                }
                JSONObject reply = parse(packet);
                if (reply == null || !"scan".equals(reply.getString("cmd")) || reply.getJSONObject("cnc") == null) {
                    continue;
                }
                CncScanRes res = new CncScanRes();
                res.setIp(packet.getAddress().getHostAddress());
                res.setPort(packet.getPort());
                res.setCnc(reply.getObject("cnc", CncScanRes.Cnc.class));
                result.add(res);
            }
        } catch (IOException e) {
            log.error("scan cnc failed", e);
        }
        return result;
    }

    @Override
    public SwitchModeResp switchMode(String ip, String localName, Integer localPort, int mode, int timeoutMs)
            throws NoUDPResponseException {
        JSONObject request = new JSONObject(true);
        request.put("cmd", "switchMode");
        request.put("hostname", localName);
        request.put("port", localPort);
        request.put("mode", mode);
        byte[] data = request.toJSONString().getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(ip), cncUdpPort()));
            long deadline = System.currentTimeMillis() + timeoutMs;
            byte[] buffer = new byte[MAX_DATAGRAM];
            while (true) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
                socket.setSoTimeout((int) left);
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                JSONObject reply = parse(packet);
                if (reply != null && "switchMode".equals(reply.getString("cmd"))) {
                    SwitchModeResp resp = new SwitchModeResp();
                    resp.setIp(packet.getAddress().getHostAddress());
                    resp.setMode(reply.getInteger("mode"));
                    return resp;
                }
            }
        } catch (SocketTimeoutException e) {
            // no reply in time
        } catch (IOException e) {
            throw new NoUDPResponseException("switch mode to " + ip + " failed: " + e.getMessage());
        }
        throw new NoUDPResponseException("no switch mode reply from " + ip + " within " + timeoutMs + " ms");
    }

    private Set<InetAddress> scanTargets(List<InetAddress> localAddresses) throws IOException {
        Set<InetAddress> targets = new LinkedHashSet<>();
        for (InetAddress local : localAddresses) {
            if (local.isAnyLocalAddress()) {
                targets.add(InetAddress.getByName("255.255.255.255"));
                continue;
            }
            if (local.isLoopbackAddress()) {
                targets.add(local);
                continue;
            }
            InetAddress broadcast = null;
            NetworkInterface networkInterface = NetworkInterface.getByInetAddress(local);
            if (networkInterface != null) {
                for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                    if (local.equals(interfaceAddress.getAddress())) {
                        broadcast = interfaceAddress.getBroadcast();
                    }
                }
            }
            targets.add(broadcast != null ? broadcast : InetAddress.getByName("255.255.255.255"));
        }
        targets.add(InetAddress.getByName("127.0.0.1"));
        return targets;
    }

    private JSONObject parse(DatagramPacket packet) {
        try {
            return JSON.parseObject(new String(packet.getData(), packet.getOffset(), packet.getLength(),
                    StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            log.warn("ignored datagram from {}: {}", packet.getAddress(), e.getMessage());
            return null;
        }
    }
}
