/*
 * Supplies MinIO clients in two ways. One is a lazily built client shared by the whole process,
 * using the configured endpoint and keys. The other is a fresh client built on each call from
 * temporary STS credentials.
 */
package com.prinono.dentalstation.frame.minio;

import com.prinono.dentalstation.frame.config.MinioConfig;

import io.minio.MinioClient;
import io.minio.credentials.StaticProvider;

import lombok.extern.slf4j.Slf4j;

/**
 * Minio单例
 */
@Slf4j
public class MinioInstance {

    /**
     * 单例模式
     */
    private static volatile MinioClient client;

    /**
     * Only the config passed on the first call that builds the client is used; later calls get the
     * same client whatever config they pass.
     */
    public static MinioClient getClient(MinioConfig minioConfig) {
        // 双重校验，防止多线程并发创建对象
        if (null == client) {
            // The volatile field plus this second null check under the lock ensure one thread
            // builds the client and other threads see it fully built.
            synchronized (MinioInstance.class) {
                if (null == client) {
                    log.info("minio客户端实例创建");
                    client = MinioClient.builder()
                            .endpoint(minioConfig.getEndpoint())
                            .credentials(minioConfig.getAccessKey(), minioConfig.getSecretKey())
                            .build();
                }
            }
        }
        return client;
    }

    public static MinioClient getBySts(MinioSts sts) {

        // The session token goes with the temporary key pair, and a new client is built on every
        // call, so no STS client is kept.
        StaticProvider staticProvider = new StaticProvider(sts.getAccessKey(), sts.getSecretKey(), sts.getSessionToken());

        return MinioClient.builder()
                .endpoint(sts.getEndpoint())
                .credentialsProvider(staticProvider)
                .build();
    }
}
