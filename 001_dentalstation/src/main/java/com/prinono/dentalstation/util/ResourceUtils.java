/*
 * Finds resources and files the same way whether the application runs from a packaged jar or from
 * a classpath directory. Each method first reads the protocol of the class loader's root URL, and
 * "jar" picks the packaged branch. getOuterFilePath falls back to getClasspath outside a jar.
 * getCompileInfo refuses to run outside a jar.
 */
package com.prinono.dentalstation.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.springframework.util.StringUtils;

/**
 * resource 资源文件夹通用方法
 */
public class ResourceUtils {

    /**
     * This is the Maven pom.properties location inside the jar, and getCompileInfo reads it back
     * as plain text.
     */
    private static final String compileInfoFilePath = "META-INF/maven/com.prinono/up3d-dental-house-server/pom.properties";

    /**
     * 兼容方式获取输入流
     *
     * @param path 文件地址，从项目根目录开始
     * @return binary input stream
     * @throws IOException IOException
     */
    public static InputStream getInputStream(String path) throws IOException {
        URL resource = ResourceUtils.class.getClassLoader().getResource("");
        assert resource != null;
        // In the jar branch the path is resolved by the class loader. Otherwise it is resolved on
        // the file system through Spring's "classpath:" file lookup, which fails with an exception
        // when the file is absent.
        if ("jar".equals(resource.getProtocol())) {
            // getResourceAsStream returns null rather than throwing when the path is not found, so
            // callers must check for null.
            return ResourceUtils.class.getClassLoader().getResourceAsStream(path);
        } else {
            path = "classpath:" + path;
            return Files.newInputStream(org.springframework.util.ResourceUtils.getFile(path).toPath());
        }
    }

    /**
     * 获取编译详情
     *
     * @return 编译时间详情
     */
    public static String getCompileInfo() {
        ClassLoader classLoader = ResourceUtils.class.getClassLoader();
        URL resource = classLoader.getResource("");
        assert resource != null;
        if (!"jar".equals(resource.getProtocol())) {
            throw new RuntimeException("非jar环境无法读取编译信息");
        }
        // The assert only runs with -ea. Without it, a missing file makes the first read throw
        // NullPointerException, which is wrapped in RuntimeException.
        try (InputStream is = classLoader.getResourceAsStream(compileInfoFilePath)) {
            assert is != null;
            byte[] buffer = new byte[8192];
            int len;
            StringBuilder sb = new StringBuilder();
            while ((len = is.read(buffer)) != -1) {
                sb.append(new String(buffer, 0, len));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 默认返回当前运行路径下的classpath
     *
     * @return classpath
     */
    public static String getClasspath() {
        URL resource = ResourceUtils.class.getClassLoader().getResource("");
        assert resource != null;
        String res = StringUtils.uriDecode(resource.getPath(), StandardCharsets.UTF_8);
        // The URL path is percent-decoded, and then its first character is dropped. For example,
        // "/C:/app/classes/" becomes "C:/app/classes/".
        return res.substring(1);
    }

    /**
     * 获取外部文件夹路径，与jar包同一目录
     *
     * @param filename 文件名
     * @return outer file path
     */
    public static String getOuterFilePath(String filename) {
        URL resource = ResourceUtils.class.getClassLoader().getResource("");
        assert resource != null;
        if ("jar".equals(resource.getProtocol())) {
            File file = new File(StringUtils.uriDecode(ResourceUtils.class.getProtectionDomain().getCodeSource().getLocation().getFile(), StandardCharsets.UTF_8));
            // The folder is reached by climbing three parent levels above the decoded code-source
            // location. A leading "file:\" is then removed before the file name is appended.
            String jarFolderPath = file.getParentFile().getParentFile().getParent().replace("file:\\", "");
            file = new File(jarFolderPath, filename);
            return file.getAbsolutePath();
        }
        // Outside a jar, the outer file is resolved directly inside the classpath directory.
        return new File(ResourceUtils.getClasspath(), filename).getAbsolutePath();
    }
}
