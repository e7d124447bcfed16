/*
 * Lombok data holder returned when a scanner starts; unlike the margin line reply, it carries a
 * single file to write rather than a list.
 */
package com.prinono.dentalstation.entity.response;

import com.prinono.dentalstation.entity.dto.ExeStartDto;
import com.prinono.dentalstation.entity.dto.WriteFileDto;

import java.util.List;

import lombok.Data;

/**
 * 启动扫描仪返回参数
 *
 */
@Data
public class StartScannerRes {

    private String scannerId;
    private WriteFileDto writeFile;
    private ExeStartDto exeStart;
    private List<String> callBackJsonAbsolutePath;
}
