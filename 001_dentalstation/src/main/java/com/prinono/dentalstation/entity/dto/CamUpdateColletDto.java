package com.prinono.dentalstation.entity.dto;

import lombok.Data;

/**
 * CAM 更新刀盘信息DTO
 */
@Data
public class CamUpdateColletDto {

    private Integer colletId; //刀盘 id
    private String userMaterialId; //用户材料 id
    private Integer hardness; //材料硬度
    private String length;
    private String width;
    private String height;
    private String diameter;
    private Long colorId;
    private String enlargeScale; //整体放大比

    /**
     * A Boolean wrapper, so Lombok's getter is getIsUniformScaling, and the value stays null when
     * not sent.
     */
    private Boolean isUniformScaling; //是否是均匀放大

    private String enlargeScaleX; //X 方向放大比例

    private String enlargeScaleY; //Y 方向放大比例

    private String enlargeScaleZ; //Z 方向放大比例
}
