/*
 * Moves files between storage back ends by staging each one in a local temp file. Each method
 * downloads from its source (MinIO, Alibaba Cloud OSS or an HTTP URL) into that file, uploads it
 * to its target, and deletes it in a finally block. Every method creates its own temp file, so
 * concurrent calls share no local state. Only transferMinioToUrl returns a value: the result of
 * the public OSS upload, stored under a path built from the source file name. Failures in
 * temp-file creation, download or upload propagate to the caller as thrown.
 */
package com.prinono.dentalstation.frame.transfer;

import cn.hutool.http.HttpUtil;

import com.prinono.dentalstation.frame.ali.AliossService;
import com.prinono.dentalstation.frame.minio.MinioService;
import com.prinono.dentalstation.service.CloudPathService;
import com.prinono.dentalstation.util.FileUtil;
import com.prinono.dentalstation.util.PathUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 文件传输服务 在不同的云之间转移文件
 */
@Slf4j
@Component
public class Transfer {

    @Autowired
    private MinioService minioService;

    @Autowired
    private AliossService aliossService;

    @Autowired
    private CloudPathService cloudPathService;

    /**
     * 上传文件从minio到alioss
     * @param fullMinIOKey minio 路径
     * @param aliossPath 要存储到alioss的路径
     */
    public void transferMinioToAlioss(String fullMinIOKey,String aliossPath) throws IOException {
        // Declared outside the try so finally can reach it; if createTempFile throws, it is still
        // null when finally runs.
        File tempFile = null;
        try {
            // Prefix temp and suffix tmp give a uniquely named empty file in the default temp
            // directory, named like temp…tmp.
            tempFile = Files.createTempFile("temp", "tmp").toFile();

            // 临时文件，下载MinIO文件以供阿里云上传
            minioService.download(fullMinIOKey,tempFile);

            // 上传文件
            aliossService.upload(tempFile,aliossPath);
        } finally {
            // Runs after success and failure alike, so the staged copy is deleted either way.
            FileUtil.deleteSneakyThrow(tempFile);
        }
    }

    /**
     * 上传文件从minio到alioss 公共加速上传
     * @param fullMinIOKey minio 路径
     * @param aliossPath 要存储到alioss的路径
     */
    public void transferMinioToPublicAlioss(String fullMinIOKey,String aliossPath) throws IOException {
        File tempFile = null;
        try {
            tempFile = Files.createTempFile("temp", "tmp").toFile();

            // 临时文件，下载MinIO文件以供阿里云上传
            minioService.download(fullMinIOKey,tempFile);

            // 上传文件
            aliossService.uploadPublicAcc(tempFile,aliossPath);
        } finally {
            FileUtil.deleteSneakyThrow(tempFile);
        }
    }

    /**
     * 上传文件从minio到alioss 自动选择区域
     * @param fullMinIOKey minio 路径
     * @param aliossPath 要存储到alioss的路径
     */
    public void transferMinioToOpenAlioss(String fullMinIOKey,String aliossPath) throws IOException {
        File tempFile = null;
        try {
            tempFile = Files.createTempFile("temp", "tmp").toFile();

            // 临时文件，下载MinIO文件以供阿里云上传
            minioService.download(fullMinIOKey,tempFile);

            // 上传文件
            aliossService.uploadOpenAutoRegion(tempFile,aliossPath);
        } finally {
            FileUtil.deleteSneakyThrow(tempFile);
        }
    }

    /**
     * 上传文件从minio到alioss生成url
     * @param fullMinIOKey minio 路径
     */
    public String transferMinioToUrl(String fullMinIOKey) throws IOException {
        File tempFile = null;
        try {
            tempFile = Files.createTempFile("temp", "tmp").toFile();

            // 临时文件，下载MinIO文件以供阿里云上传
            minioService.download(fullMinIOKey,tempFile);

            // 上传文件
            String aliossPath = cloudPathService.getExpatriateAliossPath(PathUtil.getFilename(fullMinIOKey));
            // Returns from inside the try; the finally block still deletes the temp file before
            // the URL reaches the caller.
            return aliossService.uploadPublic(tempFile,aliossPath);
        } finally {
            FileUtil.deleteSneakyThrow(tempFile);
        }
    }

    /**
     * Copies from the local MinIO to the cloud MinIO through the same temp file, using download
     * and then uploadToCloud.
     */
    public void transferMinioToCloudMinio(String fullMinIOKey,String cloudFullMinIOKey) throws IOException {
        File tempFile = null;
        try {
            tempFile = Files.createTempFile("temp", "tmp").toFile();

            // 临时文件，下载MinIO文件以供云端MinIO上传
            minioService.download(fullMinIOKey,tempFile);

            // 上传文件
            minioService.uploadToCloud(tempFile,cloudFullMinIOKey);
        } finally {
            FileUtil.deleteSneakyThrow(tempFile);
        }
    }

    /**
     * 从alioss上传到minio
     */
    public void transferAliossToMinio(String aliossPath,String fullMinIOKey) throws IOException {
        File tempFile = null;
        try {
            tempFile = Files.createTempFile("temp", "tmp").toFile();
            aliossService.download(aliossPath, tempFile);
            minioService.upload(tempFile,fullMinIOKey);
        } finally {
            FileUtil.deleteSneakyThrow(tempFile);
        }
    }

    public void transferUrlToMinio(String url,String fullMinIOKey) throws IOException {
        File tempFile = null;
        try {
            tempFile = Files.createTempFile("temp", "tmp").toFile();
            // Hutool writes the response body into the temp file; the MinIO upload only runs if
            // this call returns normally.
            HttpUtil.downloadFile(url, tempFile);
            minioService.upload(tempFile,fullMinIOKey);
        } finally {
            FileUtil.deleteSneakyThrow(tempFile);
        }
    }
}
