/*
 * Keeps a registry of live WebSocket connections keyed by client id and pushes JSON messages to
 * them. register and close keep the registry current, and each change they make broadcasts a
 * connected-count notice to everyone still registered. All push variants end in sendMessage, which
 * runs either on the calling thread or on the shared thread pool. Batch sends skip ids that are
 * not registered, while single sends try anyway and only log the failure. Writes to each session
 * are serialized by locking on the session object.
 */
package com.prinono.dentalstation.service.impl;

import com.alibaba.fastjson.JSON;
import com.prinono.dentalstation.entity.dto.OnlineStaffDto;
import com.prinono.dentalstation.entity.entity.mongo.Staff;
import com.prinono.dentalstation.frame.websocket.client.StaffClient;
import com.prinono.dentalstation.frame.websocket.message.MessageEntity;
import com.prinono.dentalstation.frame.websocket.message.MessageType;
import com.prinono.dentalstation.service.MessageWebSocketService;
import com.prinono.dentalstation.service.StaffMessageTopicService;
import com.prinono.dentalstation.service.StaffService;
import com.prinono.dentalstation.util.BeanCopierUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;

import javax.websocket.Session;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @description: 消息服务实现
 */
@Slf4j
@Service
public class MessageWebSocketServiceImpl implements MessageWebSocketService {

    /**
     * Holds one StaffClient per client id. The map is concurrent because registrations, closes and
     * pool-thread sends can touch it at the same time.
     */
    private final Map<String, StaffClient> sessionMap = new ConcurrentHashMap<>(256);

    /**
     * Batches of this many ids or more go to the thread pool instead of being sent one by one on
     * the caller's thread.
     */
    private static final int ASYNC_LIMIT = 10;

    @Autowired
    private ThreadPoolExecutor threadPoolExecutor;

    @Autowired
    private StaffMessageTopicService staffMessageTopicService;

    @Autowired
    private StaffService staffService;

    /**
     * 注册客户端
     *
     * @param clientId
     * @param ip
     * @param session
     */
    @Override
    public void register(String clientId, String ip, Session session) {
        // 判断是否已有旧连接
        StaffClient old = sessionMap.get(clientId);
        // A client id may hold only one connection, so a second login replaces the first.
        if (old != null) {
            // 有旧连接，先关闭，并发送其他地方登录消息
            if (old.getSession().isOpen()) {
                // This must run before the put below: the map still points at the old session, so
                // the notice reaches the old connection rather than the new one.
                push(clientId, MessageEntity.of(MessageType.LOGIN_OTHER));
            }
            safeClose(old.getSession());
        }
        // The put replaces the old entry, so the broadcast that follows already counts the new
        // connection.
        sessionMap.put(clientId, new StaffClient(ip, session));
        // 给所有人推热点数变化通知
        pushAll(MessageType.HOT_SPOT_CONNECTED_NUM_CHANGE);
    }

    @Override
    public void close(String clientId, Session session) {
        // Closing is ignored unless the stored entry holds this very session object, so a late
        // close from a replaced connection leaves the newer one registered.
        StaffClient current = sessionMap.get(clientId);
        // 判断当前保留的连接是否需要关闭的
        if (current == null || current.getSession() != session) {
            return;
        }
        // 主动下线
        sessionMap.remove(clientId, current);
        // The two-argument remove above drops the entry only if it still maps to current, so a
        // register that lands after the check keeps its new entry.
        safeClose(session);
        // 给其他人推热点数变化通知
        pushAll(MessageType.HOT_SPOT_CONNECTED_NUM_CHANGE);
    }

    /**
     * @param sid
     * @param message
     * @return void
     * @description: 发送消息通知, 点对点消息
     */
    @Override
    public <T> void push(String sid, MessageEntity<T> message) {
        // No online check is made here; an unknown or closed id only produces an error log inside
        // sendMessage.
        sendMessage(sid, message);
    }

    @Override
    public <T> void push(String sid, MessageType messageType) {
        push(sid, MessageEntity.of(messageType));
    }

    /**
     * @param sids
     * @param message
     * @return void
     * @description: 发送消息通知, 批量点对点消息, 人数达到ASYNC_LIMIT时异步发送
     */
    @Override
    public <T> void push(List<String> sids, MessageEntity<T> message) {
        // An empty list is logged and nothing is sent.
        if (sids.size() == 0) {
            log.info("\u6ca1\u6709\u4eba\u53ef\u53d1\u9001");
            return;
        }

        // The threshold is checked on the list before offline ids are filtered out, so 12 ids of
        // which 3 are offline still go async.
        if (sids.size() >= ASYNC_LIMIT) {
            sids.stream()
                    .filter(this::isOnline)
                    .forEach((sid) -> sendMessageAsync(sid, message));
        } else {
            sids.stream()
                    .filter(this::isOnline)
                    .forEach((sid) -> sendMessage(sid, message));
        }
    }

    @Override
    public <T> void push(List<String> sids, MessageType messageType) {
        push(sids, MessageEntity.of(messageType));
    }

    /**
     * @return void
     * @description: 推送消息给所有在线用户
     */
    @Override
    public <T> void pushAll(MessageEntity<T> message) {
        // Copying the keys gives a fixed snapshot, so connections added or removed during the
        // broadcast do not change this send.
        push(new ArrayList<>(sessionMap.keySet()), message);
    }

    @Override
    public void pushAll(MessageType messageType) {
        pushAll(MessageEntity.of(messageType));
    }

    @Override
    public <T> void pushAll(MessageType messageType, T message) {
        pushAll(MessageEntity.of(messageType, message));
    }

    /**
     * @param message
     * @param topic
     * @return void
     * @description: 订阅主题才更新的消息发送
     */
    @Override
    public <T> void pushTopic(String topic, MessageEntity<T> message) {
        // 取订阅者id列表
        List<String> staffIds = staffMessageTopicService.getStaffIdsByTopic(topic);
        // 按消息发送
        push(staffIds, message);
    }

    @Override
    public void pushTopic(String topic, MessageType messageType) {
        pushTopic(topic, MessageEntity.of(messageType));
    }

    @Override
    public <T> void pushTopic(String topic, MessageType messageType, T data) {
        pushTopic(topic, MessageEntity.of(messageType, data));
    }

    @Override
    public boolean isOnline(String sid) {
        return sessionMap.containsKey(sid);
    }

    /**
     * @return java.util.List<java.lang.String>
     * @description: 获取当前连接sid列表
     */
    @Override
    public List<String> connectedSids() {
        return staffService.getByIds(sessionMap.keySet()).stream()
                .map(s -> s.getJobNumber() + "-"+ s.getStaffName() + "-" + sessionMap.get(s.getId()).getIp())
                .collect(Collectors.toList());
    }

    @Override
    public List<OnlineStaffDto> onlineStaffList() {
        // Staff are loaded for the ids registered at this moment, then copied into DTOs.
        List<Staff> list = staffService.getByIds(sessionMap.keySet());
        List<OnlineStaffDto> onlineList = BeanCopierUtil.copyList(list, OnlineStaffDto.class);
        for (OnlineStaffDto dto : onlineList) {
            StaffClient client = sessionMap.get(dto.getId());
            // A client may disconnect after the lookup, and its DTO is then returned without an
            // ip.
            if (client != null) {
                dto.setIp(client.getIp());
            }
        }
        return onlineList;
    }
    
    @Override
    public Map<String, StaffClient> getSessionMap() {
        // Returns the live map itself, so changes made by callers alter the registry directly.
        return sessionMap;
    }

    private void sendMessage(String sid, Object message) {
        try {
            log.debug("\u53d1\u9001\u6d88\u606f\uff0csid:{}, message:{}", sid, message);
            StaffClient client = sessionMap.get(sid);
            // Both failures below are caught at the end of this method, so callers never see an
            // exception, only an error log.
            if (client == null) {
                throw new RuntimeException("\u6ca1\u6709\u6b64\u8fde\u63a5\uff0csid:" + sid);
            }
            if (!client.getSession().isOpen()) {
                throw new RuntimeException("\u8fde\u63a5\u4e0d\u662f\u6253\u5f00\u72b6\u6001\uff0csid:" + sid);
            }
            // RemoteEndpoint.Basic does not support concurrent sends, so writes to one session
            // from the caller's thread and from pool threads are serialized here.
            synchronized (client.getSession()) {
                client.getSession().getBasicRemote().sendText(JSON.toJSONString(message));
            }
        } catch (Exception e) {
            log.error("\u53d1\u9001\u6d88\u606f\u5931\u8d25\uff0cerror:", e);
        }
    }

    private void sendMessageAsync(String sid, Object message) {
        // This is fire-and-forget: failures are logged on the pool thread and never reach the
        // caller.
        threadPoolExecutor.execute(() -> sendMessage(sid, message));
    }

    private void safeClose(Session session) {
        try {
            // Close errors are only logged as warnings, so register and close still carry on with
            // the map update and broadcast.
            session.close();
        } catch (Exception e) {
            log.warn("\u5173\u95edwebSocket\u8fde\u63a5\u5931\u8d25\uff1a", e);
        }
    }
}
