package com.prinono.dentalstation.entity.request;

import java.util.List;

import lombok.Data;

/**
 * @Description 开始排产的指定设配集合
 */
@Data
public class SpecifiedEquipmentReq {

    /**
     * 设备id
     */
    private String equipmentId;

    /**
     * 模型序列号
     */
    private String camId;

    /**
     * 仓位号
     */
    private Integer silo;

    /**
     * 指定文件集合
     */
    private List<String> ncFileIdList;
}
