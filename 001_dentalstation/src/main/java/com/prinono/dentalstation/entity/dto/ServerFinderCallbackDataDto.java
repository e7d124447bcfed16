package com.prinono.dentalstation.entity.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * @description  SAN服务器 回调给 客户端的数据的 封装类
 */
@Data
@Accessors(chain = true)
public class ServerFinderCallbackDataDto {
    /**
     * 终端
     */
    private String terminal;
    /**
     * 请求ip
     */
    private String source;
    /**
     * 登录端口
     */
    private int port;
    /**
     * 响应 code
     */
    private int code;
    /**
     * serverId
     */
    private String serverId;

    /**
     * 是否需要密码登录到此服务器
     */
    private Boolean isNeedPassword = false;
}
