/*
 * Builds the typed envelope pushed to clients. The of factories copy the code from a MessageType
 * constant, so they are the way to get a type that matches a known code.
 */
package com.prinono.dentalstation.frame.websocket.message;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * @Description 推送给客户端的消息，type 为 {@link MessageType} 的 code
 */
@Data
@NoArgsConstructor
public class MessageEntity<T> {

    /**
     * 消息类型
     */
    private String type;

    /**
     * 消息内容
     */
    private T body;

    public static <T> MessageEntity<T> of(MessageType messageType) {
        // Leaves body null, for messages that carry only a type.
        return of(messageType, null);
    }

    public static <T> MessageEntity<T> of(MessageType messageType, T body) {
        MessageEntity<T> entity = new MessageEntity<>();
        entity.setType(messageType.code);
        entity.setBody(body);
        return entity;
    }

}
