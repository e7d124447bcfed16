package com.prinono.dentalstation.entity.request;

import lombok.Data;

/**
 * 更新颜色启用状态
 */
@Data
public class UpdateColorEnableReq {
    // 颜色ID
    private Long id;

    // 颜色标准
    private String standard;

    // 是否启用
    private Boolean enable;
}
