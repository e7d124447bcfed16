/*
 * Temporary cloud MinIO credentials with a session token, plus the endpoint and bucket they apply
 * to.
 */
package com.prinono.dentalstation.frame.minio;

import lombok.Data;

/**
 * 云端minio临时凭证（sts）
 */
@Data
public class MinioSts {

    private String accessKey;

    private String secretKey;

    private String sessionToken;

    private String endpoint;

    private String bucket;
}
