/*
 * Pairs a connected WebSocket session with the client's IP. Both are final, so Lombok generates
 * getters for them but no setters.
 */
package com.prinono.dentalstation.frame.websocket.client;

import javax.websocket.Session;

import lombok.Data;

@Data
public class StaffClient {

    /**
     * 客户端ip
     */
    private final String ip;

    /**
     * 会话
     */
    private final Session session;

    public StaffClient(String ip, Session session) {
        this.ip = ip;
        this.session = session;
    }

}
