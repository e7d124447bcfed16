package com.prinono.dentalstation.entity.request;

import lombok.Data;

/**
 * up3d注册
 */
@Data
public class Up3dRegisterReq {
    // 账号
    private String account;

    // 区号
    private Integer areaCode;

    // 验证码
    private String code;

    // 密码
    private String password;
}
