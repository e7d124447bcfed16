/*
 * Stores a logged-in cloud user under a separate local id. It keeps the cloud userId, account,
 * phone, email, company number, token, the env at login and a delete flag.
 */
package com.prinono.dentalstation.entity.entity.mongo.up3d;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;

import lombok.Data;

/**
 * 登录的up3d云端用户
 */
@Data
public class Up3dUser {

    @ID(type = IdTypeEnum.AUTO)
    private String id;

    /**
     * 云端用户id
     */
    private Long userId;
    private String account;
    private String phone;
    private String email;
    private String companyNo;
    private String token;
    /**
     * 登录时的 up3d.env
     */
    private String env;
    private Boolean isDelete;
}
