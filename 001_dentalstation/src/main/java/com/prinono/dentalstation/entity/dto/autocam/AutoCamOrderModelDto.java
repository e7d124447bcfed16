/*
 * Holds one order's batch number, order id, model ids and model records, with the area and height
 * to be machined.
 */
package com.prinono.dentalstation.entity.dto.autocam;

import com.prinono.dentalstation.entity.entity.mongo.OrderModel;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString from these fields.
 */
@Data
public class AutoCamOrderModelDto {
	/**
	 * 上机批次号
	 */
	private String labOrderNum;

	/**
	 * 订单下所有模型id
	 */
	private List<String> modelIds;

	/**
	 * 模型集合
	 */
	private List<OrderModel> orderModelList;

	/**
	 * 需上机的面积
	 */
	private BigDecimal needArea;

	/**
	 * 需上机的高度
	 */
	private BigDecimal height;

	/**
	 * 订单id
	 */
	private String orderId;
}
