/*
 * Pairs an Integer shape code with a list of material names.
 */
package com.prinono.dentalstation.entity.dto.strategy;

import java.util.List;

import lombok.Data;

@Data
public class ShapeMaterialDto {
    private Integer shape;
    private List<String> materials;
}
