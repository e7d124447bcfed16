/*
 * Turns a list of key/value registry records into a lookup map with upper-cased keys, and reads
 * string values from HKEY_LOCAL_MACHINE through JNA. The upper-cased constants are meant to be
 * looked up in the map that getInfo builds.
 */
package com.prinono.dentalstation.util;

import com.prinono.dentalstation.entity.dto.RegistryDto;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RegistryUtil {
    /**
     * Each constant is upper-cased with Locale.ROOT, as getInfo does with keys, so a lookup
     * matches however the stored key was cased.
     */
    public static final String APP = "App".toUpperCase(Locale.ROOT);
    public static final String ENTRY = "Entry".toUpperCase(Locale.ROOT);
    public static final String ENTRY2 = "Entry2".toUpperCase(Locale.ROOT);
    public static final String PATH = "Path".toUpperCase(Locale.ROOT);
    public static final String MINI_SOFT = "MiniSoft".toUpperCase(Locale.ROOT);

    /**
     * 获取大写
     *
     * @param registryList List<RegistryDto>
     * @return Map<String, String> 大写
     */
    public static Map<String, String> getInfo(List<RegistryDto> registryList) {
        Map<String, String> map = new HashMap<>();
        for (RegistryDto registryDto : registryList) {
            // Keys that differ only in case collapse into one entry, and the later record wins; a
            // null key throws NullPointerException.
            map.put(registryDto.getKey().toUpperCase(Locale.ROOT), registryDto.getValue());
        }
        return map;
    }

    /**
     * 读取 HKEY_LOCAL_MACHINE 注册表项的值
     *
     * @param registryPath 注册表路径
     * @param valueName    值的名称
     * @return 如果存在该值，返回其内容；否则返回 null
     */
    public static String readLocalMachineKey(String registryPath, String valueName) {
        try {
            return Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, registryPath, valueName);
        } catch (Exception e) {
            return null;
        }
    }
}
