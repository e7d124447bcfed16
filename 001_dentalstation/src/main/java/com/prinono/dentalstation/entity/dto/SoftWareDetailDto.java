/*
 * Bundles what a software product detail view needs: the product id, version, name, size,
 * introduction and logo, plus a nested upload record, MinIO settings and expansion entries. Lombok
 * @Data supplies the accessors, equals, hashCode and toString.
 */
package com.prinono.dentalstation.entity.dto;

import java.util.List;

import lombok.Data;

@Data
public class SoftWareDetailDto {

    /**
     * 主键ID
     */
    private Integer productId;

    /**
     * 版本名称
     */
    private String versionName;

    /**
     * 软件名称
     */
    private String name;

    /**
     * 安装包的大小
     */
    private Long packageSize;

    /**
     * 软件介绍
     */
    private String productIntroduction;

    /**
     * 显示的大的item
     */
    private String bigLogo;

    /**
     * 最新的版本号
     */
    private String latestVersionNumber;

    /**
     * 上传记录
     */
    private LocalFileDto localFileRes;

    /**
     * 产品类别
     */
    private Integer productCategory;

    /**
     * minio配置
     */
    private MinIoLocalFileDto minioConfigDto;

    /**
     * No default is assigned, so the list is null until set, which differs from an empty list.
     */
    private List<SorealSoftwareExpansionDto> sorealSoftwareExpansionResps;

    /**
     * A boxed Boolean, so the flag can stay null, unlike a primitive that defaults to false.
     */
    private Boolean isForeign;
}
