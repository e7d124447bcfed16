/*
 * Lombok data holder that groups a model id, a local path, a copy path and md5ValueTemp.
 */
package com.prinono.dentalstation.entity.dto;

import lombok.Data;

@Data
public class SaveModelForNewCamDto {
    private String modelId;
    private String localPath;
    private String copyPath;
    private String md5ValueTemp;
}
