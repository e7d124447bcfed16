/*
 * Immutable record of one connected processing machine: its WebSocket session, identifier, prefix
 * and last-heartbeat value, all final and set once by the constructor, with Lombok generating
 * getters, equals, hashCode and toString.
 */
package com.prinono.dentalstation.frame.websocket.client;

import javax.websocket.Session;

import lombok.Data;

@Data
public class CncClient {

    /**
     * 会话
     */
    private final Session session;

    /**
     * 唯一标识
     */
    private final String sid;

    private final String prefix;

    /**
     * 最后一次连接时间
     */
    private final Long lastHeart;

    public CncClient(String prefix, String sid, Session session, Long lastHeart) {
        this.prefix = prefix;
        this.sid = sid;
        this.session = session;
        this.lastHeart = lastHeart;
    }

}
