package com.prinono.dentalstation.entity.request;

import lombok.Data;

/**
 * 胚体筛选
 */
@Data
public class EmbryopieceReq {
    // 胚体类型
    private Integer type;

    // 颜色名称
    private String color;

    // 最小高度
    private String height;
}
