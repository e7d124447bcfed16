package com.prinono.dentalstation.frame.websocket.message;

/**
 * @Description message的主题
 */
public class MessageTopic {
    /**
     * 发送到加工机
     */
    public static final String CNC = "cnc";
}
