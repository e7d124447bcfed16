package com.prinono.dentalstation.entity.dto.upload;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

/**
 * 牙位插入方向
 */
@Data
public class InsertDto {
    /** 牙位，单个值或列表 */
    private Object fdi;
    /** 方向 */
    private List<BigDecimal> direction;
}
