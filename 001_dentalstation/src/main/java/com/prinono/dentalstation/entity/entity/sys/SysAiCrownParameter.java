/*
 * Holds crown parameters as plain values: integer undercut flag and type, with distances, gap and
 * minimum thickness stored as strings.
 */
package com.prinono.dentalstation.entity.entity.sys;

import lombok.Data;

/**
 * Lombok generates accessors, equals, hashCode and toString; no field has a default, so each stays
 * null until set.
 */
@Data
public class SysAiCrownParameter {

    /**
     * 是否倒凹
     */
    private Integer isHaveUndercut;

    /**
     * 咬合距离
     */
    private String occlusalDistance;

    /**
     * 邻牙距离
     */
    private String adjacentToothDistance;

    /**
     * 牙间隙
     */
    private String gap;

    /**
     * 最小厚度
     */
    private String minThickness;

    /**
     * 类型
     */
    private Integer type;
}
