/*
 * One count per colour name, for grouping models by colour.
 */
package com.prinono.dentalstation.entity.response;

import lombok.Data;

/**
 * 按颜色分组的模型数
 */
@Data
public class ModelColorGroup {

    private String colorName;

    private Integer count;
}
