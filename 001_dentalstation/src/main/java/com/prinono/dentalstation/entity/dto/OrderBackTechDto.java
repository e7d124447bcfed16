/*
 * Carries a returned process step's name and id with the ordering staff member's id, name and
 * avatar.
 */
package com.prinono.dentalstation.entity.dto;

import lombok.Data;

@Data
public class OrderBackTechDto {
    /** 工序名称*/
    private String tech;
    /** 回传工序id*/
    private String optId;
    /** 下单人ID*/
    private String staffId;
    /** 下单人名称*/
    private String staffName;
    /** 下单人头像*/
    private String staffLogo;
}
