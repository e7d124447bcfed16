/*
 * Stores a staff account: name, the job number used to log in, password, avatar, role code, an
 * init-prompt flag and creation time.
 */
package com.prinono.dentalstation.entity.entity.mongo;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;

import lombok.Data;

/**
 * 员工
 */
@Data
public class Staff {

    /**
     * Auto-increment, so the first staff saved (the seeded admin) gets id "1".
     */
    @ID(type = IdTypeEnum.AUTO)
    private String id;
    private String staffName;
    /**
     * 工号，登录账号
     */
    private String jobNumber;
    private String password;
    /**
     * 头像
     */
    private String logo;
    /**
     * 角色，管理员为 Role.ADMIN 的 code
     */
    private String role;
    /**
     * 是否显示初始化提示
     */
    private Boolean showInit;
    private Long gmtCreate;
}
