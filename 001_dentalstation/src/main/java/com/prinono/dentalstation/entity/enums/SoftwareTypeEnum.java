/*
 * Names each software stage with a short lowercase string code and a Chinese description; there is
 * no lookup method.
 */
package com.prinono.dentalstation.entity.enums;

public enum SoftwareTypeEnum {
    SCANNER("scanner", "扫描"),
    MARGIN_LINE("margin", "颈缘线绘制"),
    CAD("cad", "设计"),
    CAM("cam", "排版");

    public final String code;

    public final String desc;

    SoftwareTypeEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }
}
