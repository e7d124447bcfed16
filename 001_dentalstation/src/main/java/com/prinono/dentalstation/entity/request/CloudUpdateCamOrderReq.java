/*
 * Carries the fields of a CAM order update; Lombok @Data supplies getters, setters, equals,
 * hashCode and toString.
 */
package com.prinono.dentalstation.entity.request;

import java.util.List;

import lombok.Data;

/**
 * CAM订单更新请求参数
 */
@Data
public class CloudUpdateCamOrderReq {
    private Long camOrderId;  //CAM订单ID
    private Integer type;  //类型
    private List<Long> fileModelIds;  //模型文件ID
    private Long staffId;  //修改人
}
