/*
 * Handles the WebSocket endpoint that processing machines connect to, keyed by the sid path
 * segment. Opening a connection registers the session with CncWebSocketService. Closing and errors
 * both run the same offline routine: it releases the session, then, for every Equipment whose cnc
 * mark equals the sid, marks it offline and pushes an equipment-status-change notice on the cnc
 * topic. Incoming text other than the heartbeat reply is only logged.
 */
package com.prinono.dentalstation.frame.websocket.cnc;

import com.prinono.dentalstation.entity.entity.mongo.Equipment;
import com.prinono.dentalstation.frame.websocket.message.MessageTopic;
import com.prinono.dentalstation.frame.websocket.message.MessageType;
import com.prinono.dentalstation.service.CncService;
import com.prinono.dentalstation.service.CncWebSocketService;
import com.prinono.dentalstation.service.EquipmentService;
import com.prinono.dentalstation.service.MessageWebSocketService;

import java.util.List;

import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.PathParam;
import javax.websocket.server.ServerEndpoint;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 用于 加工机 和 服务端 通信
 */
@Slf4j
@ServerEndpoint("/websocket/ws/equipment/{sid}")
@Component
public class CncWebSocketServer {

    /**
     * The services are static and filled by setters on the Spring-managed bean, because the
     * WebSocket container creates its own endpoint instance per connection and Spring does not
     * inject into those.
     */
    private static CncWebSocketService cncWebSocketService;

    private static EquipmentService equipmentService;

    private static MessageWebSocketService messageWebSocketService;

    private static CncService cncService;

    /**
     * Stores the CncWebSocketService. It overloads the same-named setter that takes
     * MessageWebSocketService, and the two are told apart by argument type.
     */
    @Autowired
    public void setMessageWebSocketService(CncWebSocketService cncWebSocketService) {
        CncWebSocketServer.cncWebSocketService = cncWebSocketService;
    }

    @Autowired
    public void setEquipmentService(EquipmentService equipmentService) {
        CncWebSocketServer.equipmentService = equipmentService;
    }

    @Autowired
    public void setMessageWebSocketService(MessageWebSocketService messageWebSocketService) {
        CncWebSocketServer.messageWebSocketService = messageWebSocketService;
    }

    @Autowired
    public void setCncService(CncService cncService) {
        CncWebSocketServer.cncService = cncService;
    }

    @OnOpen
    public void onOpen(Session session, @PathParam("sid") String sid) {
        log.info("CNC建立连接: {}", sid);
        cncWebSocketService.register(sid, session);
    }

    @OnClose
    public void onClose(@PathParam("sid") String sid, Session session) {
        log.info("CNC关闭连接: {}", sid);
        equipmentOfflineAndSendMessage(sid, session);
    }

    @OnMessage
    public void onMessage(@PathParam("sid") String sid, String message) {
        // Heartbeat replies return before logging, so periodic pongs do not flood the log.
        if ("pong".equals(message)) {
            // 这里是心跳回复
            return;
        }
        log.info("接收到加工机消息: sid: {}, message: {}", sid, message);
    }

    @OnError
    public void onError(@PathParam("sid") String sid, Session session, Throwable throwable) {
        log.error("加工机连接异常: sid: {}, throwable: ", sid, throwable);
        equipmentOfflineAndSendMessage(sid, session);
    }

    private void equipmentOfflineAndSendMessage(String sid, Session session) {
        // The session is released before the equipment loop runs, so it is gone even if an offline
        // handler or a push throws. When no equipment matches the sid, nothing is pushed.
        cncWebSocketService.close(sid, session);
        // 遍历通道拥有者，并下线以及推送消息
        List<Equipment> equipmentList = equipmentService.getByCncMark(sid);
        for (Equipment equipment : equipmentList) {
            cncService.handleEquipmentOffline(equipment.getId());
            messageWebSocketService.pushTopic(MessageTopic.CNC, MessageType.EQUIPMENT_STATUS_CHANGE, equipment.getId());
        }
    }
}
