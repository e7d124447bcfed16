package com.prinono.dentalstation.entity.dto;

import java.util.List;

import lombok.Data;

/**
 * 牙小鱼订单请求体实体类 封装
 */
@Data
public class BaseOrderDto {
    /**技工单号*/
    private String id;
    /**实验室订单号*/
    private String labOrderNum;
    /**订单类型*/
    private Integer orderType;
    /**技工门店*/
    private String tech;
    /**盒号*/
    private String boxNum;
    /**交货日期时间戳*/
    private Long deliverTime;
    /**订单备注*/
    private String labMemo;
    /**医院ID*/
    private String customerId;
    /**医院名称*/
    private String customerName;
    /**医院联系人*/
    private String contacts;
    /**联系人手机号*/
    private String telephone;
    /**患者姓名*/
    private String patientName;
    /**是否加急*/
    private Boolean isUrgent;
    /**牙小鱼医生端订单ID*/
    private Integer updentalOrderId;

    /**订单图片*/
    private List<String> orderPictureList;
    /**患者口内照*/
    private List<String> patientPictureList;
    /**患者口腔影像资料*/
    private List<String> oralImagingList;
    /**患者X线*/
    private List<String> xRayList;
    /**患者CBCT*/
    private List<String> cbctList;
    /**患者照片*/
    private String patientPicture;

    /**订单项目*/
    private List<String> preScanItem;

    /**创建技工门店ID*/
    private String createTech;


    /**首饰订单*/
    private JewelryOrderDto jewelryOrder;

    /**正畸订单*/
    private OrthoOrderDto orthoOrder;

    /**全口订单*/
    private FullMouthOrderDto fullMouthOrder;

    /**扫描状态*/
    private Integer scanStatus;

    /**CAD状态*/
    private Integer cadStatus;
}
