/*
 * Holds one recorded operation on an order as a MongoDB document. It links the order to the staff
 * member, tooth, NC and CAM data, equipment, automatic-machining errors and any hand-back between
 * technicians. Lombok's @Data generates the getters, setters, equals, hashCode and toString, so
 * the class has no logic of its own. All fields are nullable wrappers or references, so a blank
 * record is valid and nothing is checked on assignment.
 */
package com.prinono.dentalstation.entity.entity.mongo;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;
import com.prinono.dentalstation.entity.dto.autocam.AutoCamErrorOptDto;

import java.util.List;

import lombok.Data;

/**
 * mongo 订单操作 实体类
 *
 */

@Data
public class OrderOperation {

    /**
     * Marks id as the document's key with the AUTO id type, so the key comes from the mapping
     * library rather than from the order data. Nothing here sets or validates id, so a new record
     * can be built with it null.
     */
    @ID(type = IdTypeEnum.AUTO)
    private String id;

    /**
     * 订单Id
     */
    private String orderId;

    /**
     * staffId group
     */
    private String staffId;

    /**
     * staffName group
     */
    private String staffName;

    /**
     * jobNumber group
     */
    private String jobNumber;

    /**
     * 操作类型group
     */
    private String operateType;

    /**
     * 牙位group
     */
    private String tooth;

    /**
     * ncFileId group
     */
    private String ncFile;

    /**
     * ncId group
     */
    private String ncId;

    /**
     * camId group
     */
    private String camId;
    /**
     * camBatch group
     */
    private String camBatch;

    /**
     * equipmentId group
     */
    private String equipmentId;

    /**
     * equipmentName group
     */
    private String equipmentName;

    /**
     * 是否是自动加工
     */
    private Boolean isAutoCam;

    /**
     * 错误信息集合
     */
    private List<AutoCamErrorOptDto> autoCamErrorOpts;

    /**
     * 设计参数id
     */
    private String designParamId;

    /**
     * cuspy订单号
     */
    private String cuspyOrderId;

    /**
     * 转tech工作时间戳
     */
    private Long gmtExpatriate;

    /**
     * 导入ip
     */
    private String importIp;


    /**
     * 从哪个技师订单退回
     */
    private String goBackFromTech;

    /**
     * 退回给哪个技师
     */
    private String goBackToTech;

    /**
     * 退回原因
     */
    private String goBackReason;

    /**
     * 创建时间
     */
    private Long gmtCreate;

    /**
     * 排序时间
     */
    private Long sortTime;
}
