package com.prinono.dentalstation.entity.entity.sys;

import lombok.Data;

/**
 * 模板表数据实体类
 */
@Data
public class Style {
    /**
     * id
     */
    private Integer id;
    /**
     * 数据表属性 - 模板名（显示）
     */
    private String styleName;
    /**
     * 数据表属性 - 模板类型
     */
    private Integer styleType;
    /**
     * 数据表属性 - 材料ID
     */
    private Integer materialId;
    /**
     * 数据表属性 - 模板所有参数
     */
    private String styleDataJson;
}
