package com.prinono.dentalstation.entity.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;

/**
 * 订单详情DTO
 */
@Data
public class OrderDetailDto {

	/**
	 * 订单id
	 */
	private String id;

	/**
	 * 订单号码
	 */
	private String labOrderNum;

	/**
	 * 工艺类型(订单类型) @see com.prinono.dentalstation.entity.enums.RawOrderTypeEnum
	 */
	private Integer orderType;

	/**
	 * 工艺名称
	 */
	private String tech;

	/**
	 * 盒号
	 */
	private String boxNum;

	/**
	 * 要求交出日期 时间戳 精确到秒
	 */
	private Long deliverTime;

	/**
	 * 备注
	 */
	private String labMemo;

	/**
	 * 客户id即ODS_DENTIST_T.id
	 */
	private String customerId;

	/**
	 * 客户名字即ODS_DENTIST_T.name
	 */
	private String customerName;

	/**
	 * 第一联系人的名字 ODS_DENTIST_T.name
	 */
	private String contacts;

	/**
	 * 手机号码 ODS_DENTIST_T.PHONE_NO
	 */
	private String telephone;

	/**
	 * 患者名字 ODS_ORDER_T.patient_name
	 */
	private String patientName;

	/**
	 * 是否加急单 ODS_ORDER_T.urgent_mark = 1则 true，其他情况 false
	 */
	private Boolean isUrgent;

	/**
	 * 订单图片 PIC_TYPE = 2
	 */
	private List<String> orderPictureList;

	/**
	 * 患者照片 PIC_TYPE = 3
	 */
	private List<String> patientPictureList;

	/**
	 * 口腔影像 PIC_TYPE = 4
	 */
	private List<String> oralImagingList;

	/**
	 * X光片 PIC_TYPE = 5
	 */
	@JsonProperty("xRayList")
    private List<String> xRayList;

	/**
	 * CBCT PIC_TYPE = 6
	 */
	private List<String> cbctList;

	/**
	 * 后期待删除
	 */
	@Deprecated
	private String patientPicture;

	/**
	 * 是否分派 ODS_ORDER_T.expatriating是否为1决定
	 */
	private Boolean isExpatriating;

	/**
	 * ODS_ORDER_T.work_id 根据 work_id 获取派工id
	 */
	private Integer updentalOrderId;

	/**
	 * 款式单元列表
	 */
	private List<MaterialStyleUnitDto> styleUnitList;


	/**
	 * 预排牙
	 */
	private List<String> preScanItem;

	/**
	 * 创建者
	 */
	private String createTech;

    /**
     * 扫描状态（0：不需要扫描，1:待扫描，2:扫描中，3/4：手动结单）
     */
    private Integer scanStatus;

    /**
     * CAD状态（0：不需要cad，1：待cad，2：cad待审核，3：cad设计中，4：cad已完成 5/6:手动结单）
     */
    private Integer cadStatus;

    /**
     * 是否ai-cad设计
     */
    private Boolean isAiCadDesign;

	/**
	 * 首饰定制信息
	 */
	private JewelryOrderDto jewelryOrder;

	/**
	 * 正畸订单信息
	 */
	private OrthoOrderDto orthoOrder;

	/**
	 * 全口可摘义齿订单信息
	 */
	private FullMouthOrderDto fullMouthOrder;

}
