/*
 * Lombok data holder returned when a viewer starts, pairing executable start data with a free-form
 * start JSON map and local files.
 */
package com.prinono.dentalstation.entity.response;

import com.prinono.dentalstation.entity.dto.ExeStartDto;
import com.prinono.dentalstation.entity.dto.LocalFileDto;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * 启动查看器返回参数
 *
 */
@Data
public class StartUpViewerRes {

    private ExeStartDto exeStart;
    private Map<String, Object> startJson;
    private List<LocalFileDto> localFileList;
}
