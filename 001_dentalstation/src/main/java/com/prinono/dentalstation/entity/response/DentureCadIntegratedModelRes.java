/*
 * Response object for a denture CAD integrated model: order references, model and tooth
 * dimensions, type, color, screenshot and machining settings, with accessors generated by Lombok.
 */
package com.prinono.dentalstation.entity.response;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

/**
 * <p>
 * 义齿cad集成模型模板表
 * </p>
 *
 */
@Data
public class DentureCadIntegratedModelRes{

    private String id;
    private String orderId;
    private String labOrderNum;
    private String name;
    private BigDecimal cadModelHeight;
    private BigDecimal cadModelLength;
    private BigDecimal cadModelWidth;
    private BigDecimal toothHeight;
    private BigDecimal gingivalHeight;
    private Integer dentureCadModelType;
    private String colorName;
    private String cadModelScreenshots;
    private Integer wavySheetId;;
    private String machiningProcess;
    /**
     * Held alongside machiningProcess; nothing in this class keeps the two in step.
     */
    private List<String> machiningProcessList;
    private String camStyleType;
}
