/*
 * Pairs a receiving company's Integer id with its name.
 */
package com.prinono.dentalstation.entity.dto.updental;

import lombok.Data;

/**
 * 接收单位
 */
@Data
public class UpdentalCompanyDto {
    private Integer companyId;
    private String companyName;
}
