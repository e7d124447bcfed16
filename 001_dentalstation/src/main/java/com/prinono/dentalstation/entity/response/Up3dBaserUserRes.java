/*
 * Basic up3d account profile: user ID, account, phone, email and company number.
 */
package com.prinono.dentalstation.entity.response;

import lombok.Data;

/**
 * up3d用户基础信息
 */
@Data
public class Up3dBaserUserRes {

    private Long userId;

    private String account;

    private String phone;

    private String email;

    private String companyNo;
}
