/*
 * Loads server.properties from the outer file path into a static Properties that lives for the
 * whole process. It terminates the JVM with exit code 1 if the file is missing or cannot be read.
 * read must run before getConfig, which returns null until then.
 */
package com.prinono.dentalstation.frame.fileconfig;

import com.prinono.dentalstation.util.ResourceUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

/**
 * @description: 从运行目录中读取配置项
 */
@Slf4j
public class FileConfig {
    private static Properties properties;

    public static void read() {
        final String filePath = ResourceUtils.getOuterFilePath("server.properties");
        File file = new File(filePath);
        FileConfig.properties = new Properties();

        try {
            if (file.exists()) {
                InputStream is = Files.newInputStream(file.toPath());
                FileConfig.properties.load(is);
            } else {
                log.warn("server.properties文件不存在");
                System.exit(1);
            }
        } catch (Exception e) {
            log.error("读取server.properties文件失败");
            System.exit(1);
        }
    }

    public static Properties getConfig() {
        return FileConfig.properties;
    }
}
