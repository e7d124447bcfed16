/*
 * Groups model ids with a chosen height, material id and colour, plus the order whose status needs
 * updating.
 */
package com.prinono.dentalstation.entity.dto.autocam;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

/**
 * Lombok generates accessors and equality methods.
 */
@Data
public class AutoCamOverallModel {
	/**
	 * 模型id
	 */
	private List<String> modelIds;
	/**
	 * 指定的模型上机高度
	 */
	private BigDecimal height;
	/**
	 * 指定的材料ID
	 */
	private String userMaterialId;
	/**
	 * 指定的材料颜色
	 */
	private String colorName;
	/**
	 * 需要更新状态的订单id
	 */
	private String orderId;


}
