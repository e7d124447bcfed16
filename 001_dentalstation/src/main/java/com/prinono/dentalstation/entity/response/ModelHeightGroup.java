/*
 * Pairs a height range label with how many models fall in it.
 */
package com.prinono.dentalstation.entity.response;

import lombok.Data;

/**
 * 按高度区间分组的模型数
 */
@Data
public class ModelHeightGroup {
    /**
     * 高度区间，如 "10-14"
     */
    private String height;

    private Integer count;
}
