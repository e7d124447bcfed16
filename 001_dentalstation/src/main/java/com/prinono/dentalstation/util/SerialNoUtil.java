/*
 * Generates upper-case identifiers. orderNum is "UP3D" followed by a dashless 32-hex-digit UUID.
 * serverId and cuspyOrderNum join the hex of System.nanoTime with 4 or 6 random upper-case
 * characters, and cuspyOrderNum adds the prefix "DH".
 */
package com.prinono.dentalstation.util;

import cn.hutool.core.lang.UUID;
import cn.hutool.core.util.RandomUtil;

import java.util.Locale;

public class SerialNoUtil {

    public static String orderNum() {
        return "UP3D" + UUID.fastUUID().toString(true).toUpperCase(Locale.ROOT);
    }

    public static String serverId() {
        // nanoTime is a monotonic counter, not wall-clock time. The random suffix separates two
        // calls that read the same counter value.
        return Long.toHexString(System.nanoTime()).toUpperCase(Locale.ROOT) + RandomUtil.randomStringUpper(4);
    }

    public static String cuspyOrderNum() {
        return "DH" + Long.toHexString(System.nanoTime()).toUpperCase(Locale.ROOT) + RandomUtil.randomStringUpper(6);
    }
}
