/*
 * Carries a server time and a String-keyed map of Long values, next to two deprecated fields.
 */
package com.prinono.dentalstation.entity.dto;

import java.util.Map;

import lombok.Data;

@Data
public class OnlineAuthDto {

    @Deprecated
    private Integer authType;

    @Deprecated
    private Long endTime;

    private Long serverTime;

    private Map<String, Long> functionMap;
}
