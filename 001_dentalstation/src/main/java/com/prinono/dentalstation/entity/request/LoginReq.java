package com.prinono.dentalstation.entity.request;

import lombok.Data;

/**
 * 员工登录
 */
@Data
public class LoginReq {
    // 工号
    private String jobNumber;

    // 密码
    private String password;
}
