/*
 * Serves the per-staff message WebSocket at /ws/message/{staffId}. Opening a connection records
 * the session and client IP with MessageWebSocketService under the staff id. Close and error both
 * hand the session back to that service for release, and incoming text is only logged.
 */
package com.prinono.dentalstation.frame.websocket.message;

import com.prinono.dentalstation.service.MessageWebSocketService;
import com.prinono.dentalstation.util.IPUtil;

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

@Slf4j
@ServerEndpoint("/ws/message/{staffId}")
@Component
public class MessageWebSocketServer {

    /**
     * Static because the container creates its own endpoint instances, which receive the service
     * only through this setter on the Spring bean.
     */
    private static MessageWebSocketService messageWebSocketService;

    @Autowired
    public void setMessageWebSocketService(MessageWebSocketService messageWebSocketService) {
        MessageWebSocketServer.messageWebSocketService = messageWebSocketService;
    }

    @OnOpen
    public void onOpen(Session session, @PathParam("staffId") String sid) {
        log.info("用户连接，sid:{}", sid);
        // The IP is read from the session when the connection opens, so the service can store it
        // alongside the staff id.
        String ip = IPUtil.getBySession(session);
        messageWebSocketService.register(sid, ip, session);
    }

    @OnClose
    public void onClose(@PathParam("staffId") String sid, Session session) {
        log.info("正常关闭，sid:{}", sid);
        messageWebSocketService.close(sid, session);
    }

    @OnMessage
    public void onMessage(@PathParam("staffId") String sid, String message) {
        log.info("接收到客户端消息，sid:{}, message:{}", sid, message);
    }

    @OnError
    public void onError(@PathParam("staffId") String sid, Session session, Throwable throwable) {
        log.warn("连接遇到错误，sid:{}, error:", sid, throwable);
        messageWebSocketService.close(sid, session);
    }

}
