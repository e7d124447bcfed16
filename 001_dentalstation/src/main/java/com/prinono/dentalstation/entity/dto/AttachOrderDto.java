/*
 * Carries an order type together with its list of tooth-position style units.
 */
package com.prinono.dentalstation.entity.dto;

import java.util.List;

import lombok.Data;

@Data
public class AttachOrderDto {
	/**
	 * 订单类型
	 */
	private Integer orderType;

	/**
	 * 订单牙位信息
	 */
	private List<BaseStyleUnitDto> toothList;
}
