/*
 * Data carrier for one expansion entry with its size and both file-detail kinds; Lombok @Data
 * supplies accessors.
 */
package com.prinono.dentalstation.entity.dto;

import lombok.Data;

@Data
public class SorealSoftwareExpansionDto {
    private Long id;

    private Long sorealSoftwareId;


    private String name;

    private Long packageSize;

    private LocalFileDto localFileRes;

    private MinIoLocalFileDto minioConfigDto;
}
