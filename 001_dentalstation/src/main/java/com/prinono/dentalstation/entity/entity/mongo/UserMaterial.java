/*
 * Holds one user material record for MongoDB storage: its class id, shape type, names, brand,
 * category, hardness, scale factors, density, a system material id, flags for system default,
 * common use and default display, a list of heights, Long creation and update times, and a
 * logical-delete flag. Lombok's @Data supplies the getters, setters, equals, hashCode and
 * toString, so the class has no hand-written methods.
 */
package com.prinono.dentalstation.entity.entity.mongo;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

/**
 * mongodb实体-用户材料
 */
@Data
public class UserMaterial {
    /**
     * The String id is marked as the document key, and the library's AUTO id type decides how it
     * is generated.
     */
    @ID(type = IdTypeEnum.AUTO)
    private String id;

    /**
     * 材料分类id
     */
    private String materialClassId;

    /**
     * 形状类型
     */
    private Integer shapeType;

    /**
     * 材料名称
     */
    private String materialName;

    /**
     * 用户材料名称
     */
    private String userMaterialName;

    /**
     * 品牌
     */
    private String brand;

    /**
     * 种类
     */
    private String category;

    /**
     * 硬度
     */
    private Integer hardness;

    /**
     * 放大比例
     */
    private String enlargeScale;

    /**
     * 是否等比例放大
     */
    private Boolean isUniformScaling;

    /**
     * x轴放大比例
     */
    private String enlargeScaleX;

    /**
     * y轴轴放大比例
     */
    private String enlargeScaleY;

    /**
     * z轴轴放大比例
     */
    private String enlargeScaleZ;

    /**
     * 是否具有阶梯
     */
    private Boolean hasSteps;

    /**
     * 密度
     */
    private BigDecimal density;

    /**
     * 系统材料id
     */
    private Integer sysId;

    /**
     * 是否为系统默认材料
     */
    private Boolean isSysDefault;

    /**
     * 是否为常用材料
     */
    private Boolean isCommonUse;

    /**
     * 是否为默认展示材料
     */
    private Boolean isDefault;

    /**
     * 高度数组
     */
    private List<Integer> heightList;

    /**
     * 创建时间
     */
    private Long gmtCreate;

    /**
     * 更新时间
     */
    private Long gmtModified;

    /**
     * 逻辑删除
     */
    private Boolean isDelete;

}
