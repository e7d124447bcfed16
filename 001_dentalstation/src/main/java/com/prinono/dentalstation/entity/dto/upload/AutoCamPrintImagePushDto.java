/*
 * Links an autoCamId to the cloud path of a print image.
 */
package com.prinono.dentalstation.entity.dto.upload;

import lombok.Data;

@Data
public class AutoCamPrintImagePushDto {
    private String autoCamId;

    private String cloudPath;

}
