package com.prinono.dentalstation.entity.request;

import lombok.Data;

/**
 * 服务器连通检查
 */
@Data
public class ConnectCheckReq {
    // 目标IP
    private String ip;
}
