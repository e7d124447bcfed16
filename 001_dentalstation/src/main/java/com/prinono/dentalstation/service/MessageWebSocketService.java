package com.prinono.dentalstation.service;

import com.prinono.dentalstation.entity.dto.OnlineStaffDto;
import com.prinono.dentalstation.frame.websocket.client.StaffClient;
import com.prinono.dentalstation.frame.websocket.message.MessageEntity;
import com.prinono.dentalstation.frame.websocket.message.MessageType;

import java.util.List;
import java.util.Map;

import javax.websocket.Session;

/**
 * push addresses sessions by sid, while isOnline asks by userId. register is the only method here
 * that takes both.
 */
public interface MessageWebSocketService {

    /**
     * 注册
     *
     * @param userId  用户id
     * @param sid     连接唯一标识
     * @param session 会话
     */
    void register(String userId, String sid, Session session);

    /**
     * 关闭会话
     *
     * @param sid     会话唯一标识
     * @param session 会话
     */
    void close(String sid, Session session);

    /**
     * 推送消息
     *
     * @param sid     会话唯一标识
     * @param message
     */
    <T> void push(String sid, MessageEntity<T> message);

    /**
     * 推送消息
     *
     * @param sid         会话唯一标识
     * @param messageType
     */
    <T> void push(String sid, MessageType messageType);

    /**
     * 推送消息
     *
     * @param sids    多个会话唯一标识
     * @param message
     */
    <T> void push(List<String> sids, MessageEntity<T> message);

    /**
     * 推送消息
     *
     * @param sids        多个会话唯一标识
     * @param messageType
     */
    <T> void push(List<String> sids, MessageType messageType);

    /**
     * 推送消息
     *
     * @param message
     */
    <T> void pushAll(MessageEntity<T> message);

    /**
     * Sends a message made of a type alone with no data. The generic overload below adds a payload
     * of any type.
     */
    void pushAll(MessageType messageType);

    <T> void pushAll(MessageType messageType, T data);

    /**
     * 推送消息
     *
     * @param Topic   主题名称
     * @param message
     *
     */
    <T> void pushTopic(String Topic, MessageEntity<T> message);

    /**
     * 推送消息
     *
     * @param topic       主题名称
     * @param messageType 消息类型
     */
    void pushTopic(String topic, MessageType messageType);

    <T> void pushTopic(String topic, MessageType messageType, T data);

    /**
     * 判断用户是否在线
     *
     * @param userId 用户id
     * @return 是否在线
     */
    boolean isOnline(String userId);

    /**
     * 获取已连接的会话id列表
     *
     * @return 已连接的会话id列表
     */
    List<String> connectedSids();

    /**
     * 获取在线员工列表
     *
     * @return 在线员工列表
     */
    List<OnlineStaffDto> onlineStaffList();

    /**
     * 获取在线sessionMap
     * @return 在线sessionMap
     */
    Map<String, StaffClient> getSessionMap();
}
