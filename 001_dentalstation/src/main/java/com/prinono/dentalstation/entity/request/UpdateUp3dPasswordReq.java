package com.prinono.dentalstation.entity.request;

import lombok.Data;

/**
 * up3d验证码修改密码
 */
@Data
public class UpdateUp3dPasswordReq {
    // 账号
    private String account;

    // 验证码
    private String code;

    // 新密码
    private String password;
}
