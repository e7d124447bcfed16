/*
 * Holds a material name with brand and category string lists for a query.
 */
package com.prinono.dentalstation.entity.dto;

import java.util.List;

import lombok.Data;

@Data
public class OrderQueryMaterialDto {
    private String material;
    private List<String> brands;
    private List<String> categories;
}
