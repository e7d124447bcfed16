/*
 * Answers UDP discovery requests so clients on the network can find this server and learn its
 * server ID and port. start binds a socket on the configured port and runs a Receiver thread that
 * hands each datagram to handleMessage. handleMessage filters by the source byte and the magic,
 * then sends back a binary reply built by buildCallbackData. The reply's JSON part is built once
 * and cached in callbackDataReference under updateLock until removeCallbackData clears it. The
 * running flag, kept in step with the persisted IS_SERVER setting by setSever, decides whether
 * requests from LABDENTALSTATION are answered.
 */
package com.prinono.dentalstation.service.impl;

import com.alibaba.fastjson.JSON;
import com.prinono.dentalstation.entity.dto.ServerFinderCallbackDataDto;
import com.prinono.dentalstation.entity.entity.mongo.HotSpot;
import com.prinono.dentalstation.entity.enums.UdpSourceEnum;
import com.prinono.dentalstation.frame.persistcache.PersistCache;
import com.prinono.dentalstation.frame.persistcache.PersistKey;
import com.prinono.dentalstation.service.HotSpotService;
import com.prinono.dentalstation.service.ServerFinderService;
import com.prinono.dentalstation.util.NetUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class ServerFinderServiceImpl implements ServerFinderService {

    @Value("${config.server-finder.port:10600}")
    private Integer findServerPort;

    @Value("${config.server-finder.magic:UP3D}")
    private String protocolMagic;

    @Value("${config.server-finder.enabled:false}")
    private Boolean enabled;

    private static final String SERVER_ON = "on";
    private static final String SERVER_OFF = "off";

    /**
     * Volatile because setSever writes it on a caller's thread while the receiver thread reads it
     * in handleMessage.
     */
    private volatile boolean running = false;

    @Autowired
    private PersistCache persistCache;

    @Autowired
    private HotSpotService hotSpotService;

    private ServerFinderCallbackDataDto callbackDataReference;

    // 使用锁确保更新原子性
    private final Object updateLock = new Object();

    private DatagramSocket server;

    /**
     * init is called outside the try in start, so a bind failure leaves start as a
     * RuntimeException instead of being logged by start's catch.
     */
    private void init() {
        running = isServer();
        try {
            server = new DatagramSocket(findServerPort);
        } catch (SocketException e) {
            log.error("构建寻址服务UDP失败");
            throw new RuntimeException(e);
        }
    }

    /**
     * 构建回调的udp数据
     * MAGIC[4] + PORT[4] + JSON_LENGTH[4] + DATA_JSON
     */
    private synchronized byte[] buildCallbackData() {
        // The magic is encoded with the platform default charset and must come out as exactly 4
        // bytes, so a non-ASCII value can fail this check even with 4 characters.
        byte[] magicBytes = protocolMagic.getBytes();
        // ByteBuffer writes big-endian, so the default port 10600 becomes 00 00 29 68.
        byte[] portBytes = ByteBuffer.allocate(4).putInt(findServerPort).array();
        if (magicBytes.length != 4) {
            throw new IllegalArgumentException("config.server-finder.magic必须是4字节长度");
        }
        ServerFinderCallbackDataDto serverFinderCallbackDataDto = buildServerFinderCallbackDataDto();

        byte[] bytes = JSON.toJSONString(serverFinderCallbackDataDto).getBytes(StandardCharsets.UTF_8);
        byte[] jsonLength = ByteBuffer.allocate(4).putInt(bytes.length).array();

        // The 12 extra bytes are the magic, port and length headers; a 100-byte JSON body gives a
        // 112-byte packet.
        byte[] callbackData = new byte[bytes.length + 12];

        int index = 0;
        callbackData[index++] = magicBytes[0];
        callbackData[index++] = magicBytes[1];
        callbackData[index++] = magicBytes[2];
        callbackData[index++] = magicBytes[3];

        callbackData[index++] = portBytes[0];
        callbackData[index++] = portBytes[1];
        callbackData[index++] = portBytes[2];
        callbackData[index++] = portBytes[3];

        callbackData[index++] = jsonLength[0];
        callbackData[index++] = jsonLength[1];
        callbackData[index++] = jsonLength[2];
        callbackData[index++] = jsonLength[3];

        System.arraycopy(bytes, 0, callbackData, index, bytes.length);
        return callbackData;
    }

    private ServerFinderCallbackDataDto buildServerFinderCallbackDataDto() {
        // 获取当前快照（可能无锁）
        ServerFinderCallbackDataDto currentRef = callbackDataReference;
        if (currentRef != null) {
            return currentRef;
        }

        // 双重检查锁定
        synchronized (updateLock) {
            // Re-read inside the lock so two threads that both saw null do not build the data
            // twice.
            currentRef = callbackDataReference;
            if (currentRef != null) {
                return currentRef;
            }

            // 构建新对象
            HotSpot myHotSpot = hotSpotService.getMyHotSpot();
            ServerFinderCallbackDataDto newData = new ServerFinderCallbackDataDto()
                    .setCode(200)
                    .setTerminal(myHotSpot.getName() == null ? NetUtil.getLocalName() : myHotSpot.getName())
                    .setPort(findServerPort)
                    .setSource("DentalHouse")
                    .setServerId(persistCache.get(PersistKey.SERVER_ID));

            // 发布新引用
            callbackDataReference = newData;

            return newData;
        }
    }

    @Override
    public void start() {
        this.init();
        try {
            Receiver receiver = new Receiver(server, this::handleMessage);
            new Thread(receiver).start();
            log.info("寻址服务启动，端口号：{}", findServerPort);
        } catch (Exception e) {
            log.error("启动寻址服务失败：", e);
        }
    }

    @Override
    public void removeCallbackData() {
        synchronized (updateLock) {
            // Clearing the cache makes the next reply rebuild the JSON with the current hotspot
            // name and server ID.
            this.callbackDataReference = null;
        }
    }

    @Override
    public boolean isServer() {
        String isServer = persistCache.get(PersistKey.IS_SERVER);
        return SERVER_ON.equals(isServer);
    }

    @Override
    public void setSever(boolean isServer) {
        // Saving and updating running happen under the same monitor as buildCallbackData, so the
        // persisted value and the flag change together.
        synchronized (this) {
            String value = isServer ? SERVER_ON : SERVER_OFF;
            persistCache.save(PersistKey.IS_SERVER, value);
            running = isServer;
        }
    }

    private void handleMessage(DatagramPacket packet) {
        byte[] data = packet.getData();
        // Byte 4 of a request is the sender's source code; codes listed by getNoCodes are dropped
        // without a reply.
        int source = data[4];
        if (UdpSourceEnum.getNoCodes().contains(source)) {
            return;
        }
        // Requests from LABDENTALSTATION are answered only while this instance is marked as the
        // server.
        if (!running && UdpSourceEnum.LABDENTALSTATION.code == source) {
            return;
        }
        InetAddress address = packet.getAddress();
        String ip = address.getHostAddress();
        // The reply goes to the sender's address and port taken from the datagram, not to a port
        // carried in the request.
        int port = packet.getPort();
        log.info("接收寻址访问数据: IP[{}], RAW-DATA[{}]", ip, Arrays.toString(data));
        String magic = decodeMagic(data);

        log.info("解码后的数据：MAGIC[{}], PORT[{}], SOURCE[{}]", magic, port, source);
        // Only the magic is really checked; the port comes from the datagram itself and is always
        // in range.
        if (!this.protocolCheck(magic, port)) {
            return;
        }

        try {
            byte[] callbackData = buildCallbackData();
            DatagramPacket callbackPacket = new DatagramPacket(callbackData, callbackData.length, address, port);
            // decodePort reads bytes 4 to 7, which in the reply is this server's port header.
            log.info("返回原始数据：MAGIC[{}], PORT[{}], RAW-DATA[{}]", decodeMagic(callbackData), decodePort(callbackData), Arrays.toString(callbackData));
            server.send(callbackPacket);
        } catch (Exception e) {
            log.error("回调发送数据错误：", e);
        }
    }

    private String decodeMagic(byte[] data) {
        byte[] decode = {
                data[0],
                data[1],
                data[2],
                data[3]
        };
        return new String(decode);
    }

    private int decodePort(byte[] data) {
        byte[] decode = {
                data[4],
                data[5],
                data[6],
                data[7]
        };
        return ByteBuffer.wrap(decode).getInt();
    }

    private boolean protocolCheck(String magic, int port) {
        if (!this.protocolMagic.equals(magic)) {
            return false;
        }
        return 0 <= port && port <= 65535;
    }

    private class Receiver implements Runnable {

        private final DatagramSocket server;
        private final Consumer<DatagramPacket> packageHandler;

        public Receiver(DatagramSocket server, Consumer<DatagramPacket> packageHandler) {
            this.server = server;
            this.packageHandler = packageHandler;
        }

        @Override
        public void run() {
            // enabled defaults to false, in which case the loop never runs and start only binds
            // the socket.
            while (enabled) {
                // A new 8-byte buffer per datagram keeps earlier data from leaking into the next
                // packet; longer requests are cut to 8 bytes, which covers the 4-byte magic and
                // the source byte.
                byte[] data = new byte[8];
                DatagramPacket packet = new DatagramPacket(data, data.length);
                try {
                    server.receive(packet);
                    packageHandler.accept(packet);
                } catch (IOException e) {
                    // Receive errors are logged and the loop keeps going, so one bad read does not
                    // stop discovery.
                    log.error("寻址服务接收数据失败：", e);
                }
            }
        }
    }

}
