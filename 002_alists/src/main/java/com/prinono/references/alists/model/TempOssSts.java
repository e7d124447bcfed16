/*
 * Plain Lombok @Data holder with generated accessors; expiration is text, which the STS tests
 * parse as an ISO-8601 instant.
 */
package com.prinono.references.alists.model;

import lombok.Data;

/**
 * Temporary OSS credentials from STS, with the region, endpoint and bucket they are for.
 */
@Data
public class TempOssSts {

    private String accessKeyId;

    private String accessKeySecret;

    private String securityToken;

    private String expiration;

    private String regionId;

    private String endpoint;

    private String bucket;
}
