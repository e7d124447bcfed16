/*
 * Stores one color. A base color carries a single rgb value, while a custom color is split into
 * ColorScheme zones. Each color also has enable and delete flags and its create and modify times.
 */
package com.prinono.dentalstation.entity.entity.mongo;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;
import com.prinono.dentalstation.entity.entity.mongo.sub.ColorScheme;

import java.util.List;

import lombok.Data;

/**
 * 颜色表实体类
 */
@Data
public class Color {

    /**
     * Long, like the colorId kept on blanks and specifications.
     */
    @ID(type = IdTypeEnum.AUTO)
    private Long id;

    private String name;

    /**
     * 颜色标准，见 ColorStandard
     */
    private String standard;

    /**
     * 基础颜色的颜色值
     */
    private String rgb;

    /**
     * 自定义颜色的分区
     */
    private List<ColorScheme> colors;

    /**
     * This flag tells which of rgb or colors describes the color. Both are nullable, so check the
     * one that applies.
     */
    private Boolean isBaseColor;
    private Boolean isEnable;
    private Boolean isDelete;
    private Long gmtCreate;
    private Long gmtModified;
}
