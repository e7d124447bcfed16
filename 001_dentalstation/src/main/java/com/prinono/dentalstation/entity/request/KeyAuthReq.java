package com.prinono.dentalstation.entity.request;

import lombok.Data;

/**
 * 兑换码授权
 */
@Data
public class KeyAuthReq {
    // up3d账号
    private String account;

    // 兑换码
    private String authKey;
}
