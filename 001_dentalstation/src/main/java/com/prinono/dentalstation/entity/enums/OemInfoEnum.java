/*
 * Holds key strings for OEM and environment settings, mixing dotted property-style keys with short
 * bare ones.
 */
package com.prinono.dentalstation.entity.enums;

public enum OemInfoEnum {
    UP3D_ENV("up3d.env"),
    OEM_VERSION("oem.version"),
    OEM_USER_ID("oem.userId"),
    OEM_AGENT_ID("oem.agentId"),
    OEM_AGENT_ID_TEST("oem.agentId-test"),
    DH("dh"),
    MW("mw"),
    DP("dp"),
    PRINT_IN3D("printIn3D");

    public final String msg;

    OemInfoEnum(String msg) {
        this.msg = msg;
    }
}
