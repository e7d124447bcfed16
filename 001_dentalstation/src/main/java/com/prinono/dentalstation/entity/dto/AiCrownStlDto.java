/*
 * One named model with its cloud address and its ini file value.
 */
package com.prinono.dentalstation.entity.dto;

import lombok.Data;

@Data
public class AiCrownStlDto {

    private String name;
    /**
     * 模型云端地址
     */
    private String cloudPath;

    /**
     * ini 文件
     */
    private String ini;
}
