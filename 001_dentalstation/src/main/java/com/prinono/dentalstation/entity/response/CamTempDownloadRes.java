/*
 * Response carrying a temporary local file, a staff name, the original order path and flags. The
 * typesetting flag defaults to false, while isAutoCam and isSync stay null until set.
 */
package com.prinono.dentalstation.entity.response;

import com.prinono.dentalstation.entity.dto.LocalFileDto;

import lombok.Data;

@Data
public class CamTempDownloadRes {

    /**
     * 是否需要排版
     */
    private Boolean typesetting = false;
    
    private Boolean isAutoCam;
    
    private Boolean isSync;

    /**
     * 原订单路径
     */
    private String oldOrderLocalPath;
    
    private String staffName;
    
    private LocalFileDto tempFile;
}
