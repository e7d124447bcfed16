/*
 * Names an integrated model by ID and sets its color name and machining process.
 */
package com.prinono.dentalstation.entity.request;

import lombok.Data;

@Data
public class UpdateIntegratedModelReq {
    /**
     * 待集成模型ID
     */
    private String id;

    /**
     * 颜色名称
     */
    private String colorName;

    /**
     * 加工方式
     */
    private String machiningProcess;
}
