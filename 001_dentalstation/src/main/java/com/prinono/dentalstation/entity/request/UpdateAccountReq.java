package com.prinono.dentalstation.entity.request;

import lombok.Data;

/**
 * 修改绑定手机/邮箱
 */
@Data
public class UpdateAccountReq {
    // 新手机号或邮箱
    private String account;

    // 区号
    private Integer areaCode;

    // 验证码
    private String code;
}
