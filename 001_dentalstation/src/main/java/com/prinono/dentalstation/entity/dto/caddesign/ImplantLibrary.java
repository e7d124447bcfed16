/*
 * Identifies an implant library entry by brand, brand signature and model, and can be serialized.
 */
package com.prinono.dentalstation.entity.dto.caddesign;

import java.io.Serializable;

import lombok.Data;

/**
 * 种植体库
 */
@Data
public class ImplantLibrary implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 品牌 */
    private String factory;
    /** 品牌签名 */
    private String infoSignature;
    /** 型号 */
    private String type;
}
