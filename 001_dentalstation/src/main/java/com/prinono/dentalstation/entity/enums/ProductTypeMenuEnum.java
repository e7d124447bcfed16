/*
 * Links product type codes to menu codes, where several product types share one menu, and
 * translates in either direction.
 */
package com.prinono.dentalstation.entity.enums;

import java.util.HashSet;
import java.util.Set;

public enum ProductTypeMenuEnum {
    SCANNER(1, "scan"),
    CAD(2, "cad"),
    CAM(3, "cam"),
    CNC(4, "cnc"),
    CAD_CAM(8, "cad"),
    INTRAORAL(9, "scan"),
    UPBAR(10,"cad"),
    UPWAX(11,"cad"),
    ORTHOSIMULATOR(105,"cad");

    public final int productTypeCode;
    public final String menuCode;

    ProductTypeMenuEnum(Integer productTypeCode, String menuCode) {
        this.productTypeCode = productTypeCode;
        this.menuCode = menuCode;
    }

    /**
     * Collects the menu codes of every listed product type into a set, so {1, 9} yields just
     * {"scan"}; an empty input gives an empty set and a null input throws NullPointerException.
     */
    public static Set<String> getMenuCodes(Set<Integer> productTypeCodes) {
        Set<String> menuCodes = new HashSet<>();
        for (ProductTypeMenuEnum value : ProductTypeMenuEnum.values()) {
            if (productTypeCodes.contains(value.productTypeCode)) {
                menuCodes.add(value.menuCode);
            }
        }
        return menuCodes;
    }

    /**
     * Gathers every product type whose menu code matches exactly, so "cad" yields {2, 8, 10, 11,
     * 105}; a null menuCode throws NullPointerException.
     */
    public static Set<Integer> getProductTypeCodes(String menuCode) {
        Set<Integer> productTypeCodes = new HashSet<>();
        for (ProductTypeMenuEnum value : ProductTypeMenuEnum.values()) {
            if (menuCode.equals(value.menuCode)) {
                productTypeCodes.add(value.productTypeCode);
            }
        }
        return productTypeCodes;
    }
}
