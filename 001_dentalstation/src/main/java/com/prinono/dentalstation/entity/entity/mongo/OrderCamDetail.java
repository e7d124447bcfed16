package com.prinono.dentalstation.entity.entity.mongo;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;

import lombok.Data;

/**
 * One detail row of a cam route. Lombok builds equals and hashCode from every field, id included,
 * so entities match only when all fields are equal.
 */
@Data
public class OrderCamDetail {

    /**
     * camDetailId 唯一主键
     */
    @ID(type = IdTypeEnum.AUTO)
    private String id;

    /**
     * 订单关联cam
     */
    private String camId;

    /**
     * 任务关联模型
     */
    private String modelId;

    /**
     * 序号
     */
    private Integer sort;

    /**
     * 牙齿数量
     */
    private Integer count;

    /**
     * 打印图片
     */
    private String printImage;

    /**
     * cam_status='cam路线当前状态'（0-待出猫 1-自动下单 2-执行打印 3-停机等待 4-执行切片 5-打印完成 6-订单完成 99-异常重置）
     */
    private Integer camStatus;

    /**
     * 创建时间
     */
    private Long gmtCreate;

    /**
     * 是否删除
     */
    private Boolean isDelete;

}
