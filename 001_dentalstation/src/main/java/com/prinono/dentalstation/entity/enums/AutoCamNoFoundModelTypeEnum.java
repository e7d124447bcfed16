/*
 * Gives codes 1 to 4, in declaration order, to reasons why no matching order type was found.
 */
package com.prinono.dentalstation.entity.enums;

/**
 * 自动排版没有订单类型
 */
public enum AutoCamNoFoundModelTypeEnum {
    /**
     * 材质不可用
     */
    MaterialClass_usable(1),
    /**
     * 材质修改||删除||未激活
     */
    UserMaterial_delete(2),
    /**
     * 详细材料
     */
    UserMaterial_Specification(3),
    /**
     * 丢弃指定规格
     */
    Blank_Lack(4);
    public final int code;

    AutoCamNoFoundModelTypeEnum(int code) {
        this.code = code;
    }
}
