/*
 * Pairs a cam id with the number of NC files linked to it.
 */
package com.prinono.dentalstation.entity.dto;

import lombok.Data;

/**
 * cam关联nc文件数量
 */
@Data
public class CamNcCountDto {
    private String camId;
    private Integer ncCount;
}
