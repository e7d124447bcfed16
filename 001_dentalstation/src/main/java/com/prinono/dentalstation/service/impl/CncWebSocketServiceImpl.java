/*
 * Tracks live CNC WebSocket sessions in a map keyed by prefix plus sid, and sends text to one
 * client or to all of them. register replaces any earlier client for the same sid, and close
 * removes an entry only when its session matches. Each send ends in safeSend, which checks the
 * session and locks it while writing; broadcasts hand sends to the thread pool once more than
 * ASYNC_LIMIT clients are connected.
 */
package com.prinono.dentalstation.service.impl;

import com.prinono.cnc.networkhandler.model.enums.SockPushPrefixTypes;
import com.prinono.dentalstation.frame.websocket.client.CncClient;
import com.prinono.dentalstation.service.CncWebSocketService;
import com.prinono.dentalstation.util.DateUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;

import javax.websocket.Session;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class CncWebSocketServiceImpl implements CncWebSocketService {

    @Autowired
    private ThreadPoolExecutor threadPoolExecutor;

    /**
     * Static, so every instance of this service shares one registry.
     */
    private static final Map<String, CncClient> connections = new ConcurrentHashMap<>();

    private static final int ASYNC_LIMIT = 5;

    private static final String PREFIX = SockPushPrefixTypes.CNC_EQUIPMENT.getPrefix();


    @Override
    public void register(String sid, Session session) {
        // 注册连接
        CncClient cncClient =
                new CncClient(PREFIX, sid, session, DateUtil.nowByStamp());
        connections.put(key(sid), cncClient);
    }

    @Override
    public void close(String sid, Session session) {
        // 关闭连接
        CncClient cncClient = connections.get(key(sid));
        // A close from an older session must not evict a newer client that registered again under
        // the same sid, so nothing happens unless the stored session is this one.
        if (cncClient == null || cncClient.getSession() != session) {
            return;
        }
        // The two-argument remove deletes only if the entry is still this client, which covers a
        // register that lands between the get and the remove.
        connections.remove(key(sid), cncClient);
        safeClose(cncClient);
    }

    @Override
    public boolean send(String sid, String message) {
        // 发送消息
        CncClient cncClient = connections.get(key(sid));
        if (cncClient == null) {
            log.error("发送消息失败，连接不存在，sid：{}", sid);
            return false;
        }
        return safeSend(cncClient, message);
    }

    @Override
    public void broadcast(String message) {
        // 广发消息
        if (!"ping".equals(message)) {
            log.info("群发消息开始, message: {}", message);
        }
        Collection<CncClient> targets = connections.values();
        // The count is read once, so every target in one broadcast uses the same mode: for example
        // 6 clients exceed the limit of 5 and all sends are queued on the pool, while 5 clients
        // are sent to inline.
        int count = targets.size();

        targets.forEach(item -> {
            boolean isOk;
            if (enableAsyncSend(count)) {
                isOk = asyncSafeSend(item, message);
            } else {
                isOk = safeSend(item, message);
            }
        });
    }

    @Override
    public boolean isOnline(String sid) {
        return connections.containsKey(key(sid));
    }

    private boolean enableAsyncSend(int count) {
        return count > ASYNC_LIMIT;
    }

    private boolean asyncSafeSend(@NonNull CncClient cncClient, String message) {
        // Returns true as soon as the task is handed to the pool; the real result is only logged
        // inside safeSend.
        threadPoolExecutor.execute(() -> safeSend(cncClient, message));
        return true;
    }

    private boolean safeSend(@NonNull CncClient cncClient, String message) {
        // 安全地发送消息
        if (cncClient.getSession() == null) {
            log.error("发送消息失败, cnc客户端没有连接, sid: {}", cncClient.getSid());
            return false;
        }

        try {
            if (!cncClient.getSession().isOpen()) {
                log.error("发送消息失败, 连接已关闭, sid: {}", cncClient.getSid());
                return false;
            }
            // Locking the session keeps pool threads and inline callers from writing to the same
            // basic remote at the same time.
            synchronized (cncClient.getSession()) {
                cncClient.getSession().getBasicRemote().sendText(message);
            }

            return true;
        } catch (Exception e) {
            log.error("发送消息失败, 出现异常, sid: {}", cncClient.getSid());
        }

        return false;
    }

    private void safeClose(CncClient cncClient) {
        try {
            if (cncClient != null && cncClient.getSession() != null && cncClient.getSession().isOpen()) {
                cncClient.getSession().close();
            }
        } catch (IOException e) {
            log.error("连接关闭发生异常: sid: {}, exception: ", cncClient.getSid(), e);
        }
    }

    private String key(String sid) {
        // 生成sid对应的连接key
        return PREFIX + "-" + sid;
    }

}
