/*
 * Lombok data holder that links an equipment id and a silo number to an available count.
 */
package com.prinono.dentalstation.entity.dto.autocam;

import lombok.Data;

@Data
public class AutoCamChooseCountDto {

    private String equipmentId;

    /**
     * 仓位
     */
    private Integer silo;

    /**
     * 可用数量
     */
    private Integer count;
}
