package com.prinono.dentalstation.entity.request;

import java.util.Map;

import lombok.Data;

/**
 * Map keys are unique, so each model carries only one version.
 */
@Data
public class SysEquipmentGetUpdateListReq {

    //厂商名
    private String manufacturer;

    //型号 key 版本号 value
    private Map<String,Integer> modelVersion;
}
