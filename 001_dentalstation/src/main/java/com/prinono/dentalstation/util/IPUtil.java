/*
 * Gets a websocket client's IP address by reflecting through the container's private fields, from
 * the session's basic remote endpoint down to its socket channel.
 */
package com.prinono.dentalstation.util;

import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;

import lombok.extern.slf4j.Slf4j;

/**
 * 通过反射从 websocket 会话中取得客户端 ip
 **/
@Slf4j
public class IPUtil {

    public static String getBySession(Session session) {
        RemoteEndpoint.Basic basicRemote = session.getBasicRemote();
        if (basicRemote == null)
            return null;
        try {
            // The chain base, socketWrapper, socket, sc follows the container's internal class
            // layout, and base and socket are read on the superclass. Any null link returns null,
            // and any reflection or IO failure is logged and returns null.
            Object base = ReflectUtil.getValue(basicRemote, basicRemote.getClass().getSuperclass(), "base");
            if (base == null)
                return null;
            Object socketWrapper = ReflectUtil.getValue(base, "socketWrapper");
            if (socketWrapper == null)
                return null;
            Object socket = ReflectUtil.getValue(socketWrapper, socketWrapper.getClass().getSuperclass(), "socket");
            if (socket == null)
                return null;
            SocketChannel sc = ReflectUtil.getValue(socket, "sc", SocketChannel.class);
            if (sc == null)
                return null;
            return ((InetSocketAddress) sc.getRemoteAddress()).getAddress().getHostAddress();
        } catch (Exception e) {
            log.error("获取ip失败：", e);
            return null;
        }
    }

}
