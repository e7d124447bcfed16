package com.prinono.dentalstation.entity.request;

import com.prinono.dentalstation.entity.entity.mongo.sub.ColorScheme;

import java.util.List;

import lombok.Data;

/**
 * 新增/更新颜色
 */
@Data
public class AddColorReq {
    // 颜色ID，更新时必传
    private Long id;

    // 颜色名称
    private String colorName;

    // 颜色分区
    private List<ColorScheme> colors;
}
