/*
 * Reads a usmg file, loads the Chameleon native library through JNA as AuthForInternetPlatform,
 * and passes it the file bytes plus the UTF-8 bytes of KEY. The int that TestFunc returns is
 * printed. The method also creates the output directory and builds ply and png target paths, but
 * it always returns null. Every failure, native or I/O, is logged instead of thrown.
 */
package com.prinono.dentalstation.util;

import com.prinono.dentalstation.frame.dll.AuthForInternetPlatform;
import com.prinono.dentalstation.util.model.TransPlyDto;
import com.sun.jna.Native;
import com.sun.jna.WString;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import lombok.extern.slf4j.Slf4j;

/**
 * 加密转换工具类
 */
@Slf4j
public class EncryptConvertUtil {

    /**
     * Public and non-final, so assigning it changes the key for every later call.
     */
    public static String KEY = "YOUR_KEY_HERE";

    /**
     * 读取usmg并交给动态库测试函数处理，打印其返回值
     *
     * @param usmgPath 需要处理的usmg
     * @param dllPath  AuthForInternetPlatform调用的动态库.dll的路径
     * @param outPath  加密导出文件路径
     * @return 始终为null
     */
    public static TransPlyDto encryptAndTransfer(String usmgPath, String dllPath, String outPath) {
        try {
            log.info("需要导出的usmg路径{}，动态库路径{}，导出路径{}", usmgPath, dllPath, outPath);
            File out = new File(outPath);
            if (!out.exists() || !out.isDirectory()) out.mkdirs();
            File file = new File(usmgPath);
            // replaceAll treats "usmg" as a regex and replaces each occurrence in the name, so
            // "a.usmg" becomes "a.ply"; paths are joined with a backslash separator.
            String convertPly = outPath + "\\" + file.getName().replaceAll("usmg", "ply");
            WString out_file = new WString(convertPly);
            String convertPng = outPath + "\\" + file.getName().replaceAll("usmg", "png");
            // dllPath is a directory; the library is loaded again on every call.
            AuthForInternetPlatform encryptDll = Native.load(dllPath + "\\Chameleon.dll", AuthForInternetPlatform.class);
            encryptDll.SetDev(true);
            byte[] input_usm = Files.readAllBytes(Paths.get(usmgPath));
            byte[] KEYbyte = KEY.getBytes(StandardCharsets.UTF_8);
            int index = encryptDll.TestFunc(input_usm, input_usm.length, KEYbyte, KEYbyte.length);
            System.out.println(index);
        } catch (Throwable t) {
            log.error("动态库导出失败, err: ", t);
        }
        return null;
    }

}
