/*
 * Pairs a shape with material names; unlike ShapeMaterialDto, shape is a String.
 */
package com.prinono.dentalstation.entity.dto.strategy;

import java.util.List;

import lombok.Data;

@Data
public class ShapeMaterialForStartCamDto {
    private String  shape;
    private List<String> materials;
}
