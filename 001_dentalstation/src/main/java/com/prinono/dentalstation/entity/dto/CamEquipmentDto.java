package com.prinono.dentalstation.entity.dto;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 设备信息dto
 **/
@NoArgsConstructor
@Data
public class CamEquipmentDto implements Serializable {

    /**
     * 设备id
     */
    private Integer equipmentId;

    /**
     * 设备名称
     */
    private String equipmentName;

    /**
     * 设备型号id
     */
    private Integer equipmentModelId;

    /**
     * 设备型号
     */
    private String equipmentModel;

    /**
     * 数据协议版本
     */
    private String version;

    /**
     * 设备固件是否可升级
     */
    private Boolean isUpdate = true;

    /**
     * 序列号
     */
    private String Serial;

}
