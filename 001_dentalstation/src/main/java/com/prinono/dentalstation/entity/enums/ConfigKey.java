/*
 * Holds configuration key strings as constants.
 */
package com.prinono.dentalstation.entity.enums;

public class ConfigKey {

    /**
     * OEM版本配置键
     */
    public static final String OEM_VERSION = "oem.version";
}
