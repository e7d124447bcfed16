/*
 * Delivers CNC push messages over WebSocket: push checks that the session id is online, serializes
 * the data to JSON with fastjson and sends it. It returns false with a log entry when the session
 * is offline or sending fails.
 */
package com.prinono.dentalstation.service.impl;

import com.alibaba.fastjson.JSON;
import com.prinono.cnc.networkhandler.handler.PushHandler;
import com.prinono.dentalstation.service.CncWebSocketService;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class WebSocketPushHandler implements PushHandler {

    @Autowired
    private CncWebSocketService cncWebSocketService;

    /**
     * CNC消息推送
     */
    @Override
    public Boolean push(String sid, Object data) {
        // websocket是否在线
        if (!cncWebSocketService.isOnline(sid)) {
           log.error("无法推送消息, ws已断线, sid: {}", sid);
           return false;
        }
        // 发送ws
        boolean send = cncWebSocketService.send(sid, JSON.toJSONString(data));
        // The send result is returned unchanged; a failure is only logged.
        if (!send) {
            log.error("向CNC发送消息失败：message：{}", data);
        }
        return send;
    }
}
