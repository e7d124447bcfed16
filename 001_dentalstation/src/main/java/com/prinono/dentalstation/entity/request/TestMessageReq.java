package com.prinono.dentalstation.entity.request;

import lombok.Data;

/**
 * 测试消息
 */
@Data
public class TestMessageReq {
    // 员工ID
    private String sid;

    // 消息类型
    private String type;

    // 消息内容
    private Object data;
}
