/*
 * Response data for a CAM equipment silo: its code, height, color name, enlarge scale, material
 * name, type and jig list. Lombok @Data generates the getters, setters, equals, hashCode and
 * toString.
 */
package com.prinono.dentalstation.entity.response;

import com.prinono.dentalstation.entity.entity.mongo.OrderCamJig;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

@Data
public class CamEquipmentSilo {
    
    /** 料仓编码 */
    private Integer siloCode;
    
    /** 料仓高度 */
    private BigDecimal height;
    
    private String camId;

    /** 颜色名称 */
    private String colorName;

    /**
     * CAM,氧化锆放大比例
     */
    private String enlargeScale;
    
    private String userMaterialName;
    
    private Integer type;
    
    /** 治具列表 */
    private List<OrderCamJig> jigList;
}
