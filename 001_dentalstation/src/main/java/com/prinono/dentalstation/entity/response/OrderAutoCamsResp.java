/*
 * Flat response holder with no logic of its own; Lombok's @Data generates its getters, setters,
 * equals, hashCode and toString.
 */
package com.prinono.dentalstation.entity.response;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class OrderAutoCamsResp {

    private String camId;

    private String tooth;

    private String materialName;

    private String userMaterialName;

    private BigDecimal height;

    private String colorName;

    private String enlargeScale;

    private String batch;

    private String image;

    private String printImage;

    private String ncFileName;

    private String ncFileId;

    private String camOrderFile;

    /**
     * Boxed Long, so it stays null until a value is set.
     */
    private Long completeTime;

}
