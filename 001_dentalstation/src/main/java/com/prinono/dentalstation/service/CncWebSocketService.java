package com.prinono.dentalstation.service;

import javax.websocket.Session;

/**
 * CNC WebSocket 通信服务接口
 *
 * <p>WebSocket 连接管理：</p>
 * <ul>
 *   <li>{@link #register(String, Session)} —— 注册 Session</li>
 *   <li>{@link #close(String, Session)} —— 关闭指定连接</li>
 *   <li>{@link #send(String, String)} —— 向指定 CNC 下发 JSON 指令</li>
 * </ul>
 */
public interface CncWebSocketService {

    /**
     * 注册 WebSocket Session
     *
     * @param machineCode CNC 机器码（作为 key）
     * @param session     WebSocket 会话
     */
    void register(String machineCode, Session session);

    /**
     * 关闭指定 WebSocket 连接
     *
     * @param machineCode CNC 机器码
     * @param session     WebSocket 会话
     */
    void close(String machineCode, Session session);

    /**
     * 向指定 CNC 发送 JSON 指令帧
     *
     * @param cncIP CNC IP 地址
     * @param data      JSON 文本帧
     * @return 是否发送成功
     */
    boolean send(String cncIP, String data);

    /**
     * 向所有活跃连接广播 JSON 指令帧
     *
     * @param data JSON 文本帧
     */
    void broadcast(String data);

    /**
     * 判断指定 CNC 是否有活跃连接
     *
     * @param machineCode CNC 机器码
     * @return true=已连接，false=未连接或已断开
     */
    boolean isOnline(String machineCode);
}
