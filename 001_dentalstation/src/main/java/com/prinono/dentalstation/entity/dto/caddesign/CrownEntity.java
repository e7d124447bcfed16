/*
 * A crown product: the base tooth fields plus a crown style, which fastjson maps to the key style
 * as for copings, and implant info; equality includes inherited fields.
 */
package com.prinono.dentalstation.entity.dto.caddesign;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 牙冠
 */
@EqualsAndHashCode(callSuper = true)
@Data
public class CrownEntity extends CADBaseEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 牙冠样式
     */
    @JSONField(name = "style")
    private CrownStyleEntity crownStyleEntity;

    /**
     * 植体信息
     */
    private ImplantInfo implantInfo;
}
