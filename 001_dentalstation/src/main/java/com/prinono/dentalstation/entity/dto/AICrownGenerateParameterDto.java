/*
 * Generation settings for one AI restoration type; distances, gap and minimum thickness are
 * strings, and the undercut flag is an Integer.
 */
package com.prinono.dentalstation.entity.dto;

import lombok.Data;

@Data
public class AICrownGenerateParameterDto {
    /**
     * 邻牙间距
     */
    private String adjacentToothDistance;

    /**
     * 咬合间距
     */
    private String occlusalDistance;

    /**
     * 是否有倒凹
     */
    private Integer isHaveUndercut;

    /**
     * 间隙
     */
    private String gap;

    /**
     * 修复体最小厚度
     */
    private String minThickness;
}
