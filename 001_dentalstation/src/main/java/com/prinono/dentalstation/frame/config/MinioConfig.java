/*
 * Binds the minio.* properties (endpoint, port, bucket and keys) into one Spring bean for the
 * local MinIO client.
 */
package com.prinono.dentalstation.frame.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 本地minio配置
 */
@Data
@Component
@ConfigurationProperties(prefix = "minio")
public class MinioConfig {

    private String endpoint;

    private Integer port;

    private String bucket;

    private String accessKey;

    private String secretKey;
}
