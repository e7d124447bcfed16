package com.prinono.dentalstation.entity.request;

import lombok.Data;

/**
 * 查询用户材料
 */
@Data
public class GetUserMaterialIdReq {
    // 全局库材料名称
    private String materialName;

    // 形状
    private Integer shapeType;

    // 品牌
    private String brand;

    // 类型
    private String category;
}
