/*
 * Bundles an order number, its main order, two change flags, and lists of style units and models.
 */
package com.prinono.dentalstation.entity.dto;

import java.util.List;

import lombok.Data;

/**
 * Lombok generates the accessors, and the Boolean flags stay null until set.
 */
@Data
public class BackupDto {
	/**
	 * 订单号
	 */
	private String orderNum;
	/**
	 * 主订单
	 */
	private BackupOrderDto mainOrder;
	/**
	 * 是否修改款式
	 */
	private Boolean styleUnitChange;
	/**
	 * 是否修改模型
	 */
	private Boolean modelFileChange;
	/**
	 * 款式信息
	 */
	private List<BackupStyleUnitDto> styleUnitList;
	/**
	 * 模型信息
	 */
	private List<BackupModelDto> modelList;
}
