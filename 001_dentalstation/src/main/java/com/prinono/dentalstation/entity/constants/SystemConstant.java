/*
 * Default login values: the administrator job number and password, plus the initial password given
 * to other staff.
 */
package com.prinono.dentalstation.entity.constants;

public class SystemConstant {

    /**
     * 管理员账号
     */
    public static final String ADMIN_JOB_NUMBER = "001";

    /**
     * 管理员默认密码
     */
    public static final String ADMIN_PASSWORD = "admin";

    /**
     * 其他人员默认密码
     */
    public static final String STAFF_PASSWORD = "123456";
}
