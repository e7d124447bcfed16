/*
 * Local file chores for the station. deleteDirPath passes through to deleteSneakyThrow, and failed
 * deletions are only logged, never thrown. A failure to create a temp folder becomes an unchecked
 * exception. Both write helpers create missing parent folders first. zip walks a folder
 * recursively into a ZipOutputStream owned by the caller, and never finishes or closes that
 * stream.
 */
package com.prinono.dentalstation.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.extern.slf4j.Slf4j;

/**
 * 本地文件工具
 */
@Slf4j
public class FileUtil {

    /**
     * Deletes a file or a whole folder. A null file does nothing, and failures are only logged.
     */
    public static void deleteSneakyThrow(File file) {
        if (file == null) {
            return;
        }
        try {
            cn.hutool.core.io.FileUtil.del(file);
        } catch (Exception e) {
            // Catching every Exception keeps a failed cleanup from breaking the caller's flow.
            log.warn("删除文件失败: {}", file, e);
        }
    }

    /**
     * Deletes a folder with everything in it; failures are only logged.
     */
    public static void deleteDirPath(String path) {
        if (path == null) {
            return;
        }
        deleteSneakyThrow(new File(path));
    }

    /**
     * Creates a new empty folder under the system temp folder, named from the prefix, and returns
     * its absolute path.
     */
    public static String getTempDirectoryPath(String prefix) {
        try {
            // The prefix only starts the folder name. The JDK adds a random part, so repeated
            // calls with the same prefix give distinct folders.
            return Files.createTempDirectory(prefix).toFile().getAbsolutePath();
        } catch (IOException e) {
            throw new RuntimeException("创建临时目录失败: " + prefix, e);
        }
    }

    /**
     * Writes the text as UTF-8, creating missing parent folders and replacing an existing file.
     */
    public static void writeFile(String path, String content) {
        cn.hutool.core.io.FileUtil.writeString(content, path, StandardCharsets.UTF_8);
    }

    /**
     * Writes the stream to the path, creating missing parent folders; the stream is closed.
     */
    public static void saveInputStreamToFile(InputStream inputStream, String path) throws IOException {
        File file = new File(path);
        // A bare file name has no parent folder, so nothing is created and the path resolves
        // against the working directory.
        if (file.getParentFile() != null) {
            Files.createDirectories(file.getParentFile().toPath());
        }
        // Binding the caller's stream in try-with-resources closes it even when the copy throws.
        try (InputStream in = inputStream) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Adds the file under the entry name; a folder is added with its contents below "name/".
     */
    public static void zip(File file, ZipOutputStream zos, String name) throws IOException {
        if (file.isDirectory()) {
            // The trailing slash marks a directory entry. Writing it first keeps empty folders in
            // the archive.
            zos.putNextEntry(new ZipEntry(name + "/"));
            zos.closeEntry();
            // listFiles gives null for an unreadable folder, which is then archived as an empty
            // entry.
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    // Entry names grow one level per call, e.g. name "case" with child folder
                    // "scan" holding "a.stl" gives "case/scan/a.stl".
                    zip(child, zos, name + "/" + child.getName());
                }
            }
            return;
        }
        zos.putNextEntry(new ZipEntry(name));
        // Files.copy writes into the open entry without closing zos, so the caller can add further
        // entries.
        Files.copy(file.toPath(), zos);
        zos.closeEntry();
    }

}
