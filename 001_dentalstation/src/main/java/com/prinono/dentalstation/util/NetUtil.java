/*
 * Looks up this machine's host name and returns null instead of throwing when the lookup fails.
 */
package com.prinono.dentalstation.util;

import java.net.InetAddress;

import lombok.extern.slf4j.Slf4j;

/**
 * 本机网络信息
 */
@Slf4j
public class NetUtil {

    /**
     * 本机计算机名，获取失败时为null
     */
    public static String getLocalName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            log.error("获取计算机名失败: ", e);
            return null;
        }
    }

}
