/*
 * Request body for saving a user's material record, holding its names and library link, scaling
 * factors, hardness, density, usage flag, heights and specifications; Lombok @Data supplies the
 * accessors.
 */
package com.prinono.dentalstation.entity.request;

import com.prinono.dentalstation.entity.entity.mongo.UserMaterialSpecification;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

@Data
public class SaveUserMaterialReq {

    private String id; //记录ID

    private Integer shapeType;

    private String materialName; //全局库材料名称

    private String brand; //品牌

    private String category; //类型

    private String userMaterialName; //材料名称

    private Integer hardness; //硬度

    /**
     * Scale factors are held as strings, so callers must convert them before any arithmetic.
     */
    private String enlargeScale; //放大系数

    private Boolean isUniformScaling; //是否X、Y、Z等比放大

    private String enlargeScaleX; //X轴放大系数

    private String enlargeScaleY; //Y轴放大系数

    private String enlargeScaleZ; //Z轴放大系数

    private Boolean hasSteps; //是否有系数/规格

    /**
     * BigDecimal keeps density values exact.
     */
    private BigDecimal density; //密度

    private Boolean isCommonUse; //是否常用

    private List<Integer> heightList;

    private List<UserMaterialSpecification> specificationList;
}
