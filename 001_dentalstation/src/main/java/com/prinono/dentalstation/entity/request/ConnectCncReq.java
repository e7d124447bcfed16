package com.prinono.dentalstation.entity.request;

import lombok.Data;

/**
 * 连接铣床
 */
@Data
public class ConnectCncReq {
    // 铣床IP
    private String ip;
}
