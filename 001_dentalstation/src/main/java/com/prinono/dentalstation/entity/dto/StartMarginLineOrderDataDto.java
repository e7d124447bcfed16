/*
 * A plain Lombok data holder that groups an order's identifiers, patient details and several file
 * references as text, with no logic of its own, so callers fill and read it only through generated
 * accessors.
 */
package com.prinono.dentalstation.entity.dto;

import lombok.Data;

@Data
public class StartMarginLineOrderDataDto {
    private String orderId;

    private String staffId;

    private String orderNum;


    /**
     * 开始类型
     */
    private Integer startType;



    /**
     * 患者名字
     */
    private String patientName;

    /**
     * 医生名字
     */
    private String doctorName;

    /**
     * 性别
     */
    private Boolean patientSex;

    /**
     * 年龄
     */
    private Integer patientAge;

    /**
     * 设计描述
     */
    private String schemeDescription;

    /**
     * 是否诉讼
     */
    private String patientLawsuit;


    /**
     * 患者照片
     */
    private String patientPhoto;

    /**
     * 患者x光
     */
    private String patientX;

    /**
     * 口扫下载
     */
    private String oralImaging;

    /**
     * CBCT
     */
    private String cBCTFile;

}
