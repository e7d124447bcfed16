package com.prinono.dentalstation.entity.request;

import lombok.Data;

/**
 * 修改本人密码
 */
@Data
public class UpdatePasswordReq {
    // 旧密码
    private String oldPassword;

    // 新密码
    private String password;
}
