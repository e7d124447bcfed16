package com.prinono.dentalstation.entity.request;

import lombok.Data;

/**
 * up3d登录
 */
@Data
public class Up3dLoginReq {
    // 账号
    private String account;

    // 密码
    private String password;
}
