/*
 * Declares a single ADMIN role that pairs the code string "admin" with a display description.
 */
package com.prinono.dentalstation.frame.model;

public enum Role {

    ADMIN("admin", "管理员");

    public final String code;
    public final String desc;

    Role(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

}
