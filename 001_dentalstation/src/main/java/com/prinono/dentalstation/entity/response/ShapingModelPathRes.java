/*
 * Where shaping models are written locally, and the upload target for each tooth position.
 */
package com.prinono.dentalstation.entity.response;

import com.prinono.dentalstation.entity.dto.CadPathDto;

import java.util.Map;

import lombok.Data;

/**
 * 成形模型输出与上传路径
 */
@Data
public class ShapingModelPathRes {

    private String outputPath;

    /**
     * 牙位 -> 上传路径
     */
    private Map<String, CadPathDto> uploadPath;
}
