/*
 * Carries the fields of a request to update a CAM order: device type, ID and name, model IDs,
 * silo, strategy and jig numbers.
 */
package com.prinono.dentalstation.entity.request;

import java.util.List;

import lombok.Data;

@Data
public class UpdateCamReq {
    //cam订单id
    private String camOrderId;
    //设备类型
    private Integer type;
    //对应模型id
    private List<String> fileModelIds;
    //设备id
    private String equipmentId;
    //设备名称
    private String equipmentName;
    //料仓号
    private Integer silo;
    //策略号
    private Integer strategyMachineId;
    //夹持爪
    private Integer jigId;
}
