/*
 * A coping product: the base tooth fields plus a coping style, which fastjson maps to the key
 * style, and implant info; Lombok equality also compares inherited fields.
 */
package com.prinono.dentalstation.entity.dto.caddesign;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 基底冠
 */
@EqualsAndHashCode(callSuper = true)
@Data
public class CopingEntity extends CADBaseEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 样式
     */
    @JSONField(name = "style")
    private CopingStyleEntity copingStyleEntity;

    /**
     * 植体信息
     */
    private ImplantInfo implantInfo;
}
