/*
 * Plain data carrier for one software entry: display fields, registry list, local and MinIO file
 * details, and expansion entries; Lombok @Data generates accessors, equals, hashCode and toString.
 */
package com.prinono.dentalstation.entity.dto;

import java.util.List;

import lombok.Data;

@Data
public class SorealSoftwareDto {

    private Long id;

    private Long productId;

    private String versionName;

    private String name;

    private Long packageSize;

    private String bigLogo;

    private LocalFileDto localFileRes;

    private String productLabel;

    /**
     * 镜像地址
     */
    private List<RegistryDto> registryList;

    private String latestVersionNumber;

    /**
     * These Boolean wrappers may be null, which is distinct from false.
     */
    private Boolean needAiServer;

    private Boolean isRecommend;

    private MinIoLocalFileDto minioConfigDto;

    private List<SorealSoftwareExpansionDto> sorealSoftwareExpansionResps;
    private Boolean isForeign;

}
