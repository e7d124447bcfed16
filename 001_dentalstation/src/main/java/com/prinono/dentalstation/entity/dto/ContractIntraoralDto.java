/*
 * Lombok-generated data holder for one device under a company: its type code, owner, order
 * counters and usage permission, with several fields filled only for the scanner type.
 */
package com.prinono.dentalstation.entity.dto;

import lombok.Data;

@Data
public class ContractIntraoralDto {

    private Long id;

    /**
     * The company's own id, kept apart from customerId, which identifies the device owner.
     */
    private Long companyId;

    /**
     * 101口腔内扫描仪102文件导入模块
     */
    private String deviceType;

    /**
     * 设备sn (口扫有)
     */
    private String sn;

    /**
     * mcuId（口扫有）
     */
    private String mcuId;

    /**
     * 设备拥有者id（口扫有）
     */
    private Long customerId;

    /**
     * 设备拥有者名称（口扫有）
     */
    private String customerName;

    /**
     * 发送当前外部实验室数量
     */
    private Integer sentToCurrentLabNum;

    /**
     * 设备全部寄出订单数量
     */
    private Integer deviceSentOrderNum;

    /**
     * 扫描订单数量（口扫有，每发出一个订单都会变换）
     */
    private Integer scanOrderNum;

    /**
     * 是否可以使用
     */
    private Boolean isPermissionUse;

    /**
     * 设备第一次扫描时间（口扫有），设备连网时间（文件导入）
     */
    private Long gmtCreate;

}
