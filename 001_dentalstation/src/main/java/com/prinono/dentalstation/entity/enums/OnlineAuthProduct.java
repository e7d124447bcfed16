/*
 * Pairs each licensed product with its numeric product id and lowercase product code; the ids are
 * not sequential.
 */
package com.prinono.dentalstation.entity.enums;

public enum OnlineAuthProduct {
    PLATFORM(12, "platform"),
    UP_CAM(3, "upcam"),
    UP_CAD(2, "upcad"),
    MODEL_EDITOR(61, "upmodeleditor"),
    DENTURE_CAD(151, "denturecad");

    public final int productId;
    public final String productCode;

    OnlineAuthProduct(int productId, String productCode) {
        this.productId = productId;
        this.productCode = productCode;
    }
}
