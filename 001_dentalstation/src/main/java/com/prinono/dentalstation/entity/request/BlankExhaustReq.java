package com.prinono.dentalstation.entity.request;

import lombok.Data;

/**
 * 坯块用尽标记
 */
@Data
public class BlankExhaustReq {
    // 坯块ID
    private String id;

    // 是否用尽
    private Boolean isExhausted;
}
