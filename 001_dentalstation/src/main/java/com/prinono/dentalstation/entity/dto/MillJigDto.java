/*
 * Adds a scale and a hardness to OrderCamJig; the generated equals and hashCode also call
 * OrderCamJig's.
 */
package com.prinono.dentalstation.entity.dto;

import com.prinono.dentalstation.entity.entity.mongo.OrderCamJig;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class MillJigDto extends OrderCamJig {

    private String enlargeScale;// 放大率

    private Integer hardness;// 软硬度
}
