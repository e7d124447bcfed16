/*
 * Describes the material chosen for a tooth product: its sinking amount plus the minimum
 * thickness, connector area and connector strength values, with fastjson reading and writing
 * materialName under the key name.
 */
package com.prinono.dentalstation.entity.dto.caddesign;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Data;

/**
 * 材料
 */
@Data
public class CadMaterialEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 主键
     */
    private Integer id;

    /**
     * 材料名称
     */
    @JSONField(name = "name")
    private String materialName;

    /**
     * 材料下沉量
     */
    private Integer drop;

    /**
     * 牙产品材料的最小厚度
     */
    private BigDecimal minThickness;

    /**
     * 连接区的最小面积
     */
    private BigDecimal minConnectorArea;

    /**
     * 连接区的最小强度
     */
    private BigDecimal minConnectorStrength;

}
