package com.prinono.dentalstation.entity.dto.autocam;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

@Data
public class AutoCamNoFoundModelDto {
	/**
	 * 调用类型 1-model 0-orderModel model/orderModel页面 已调用
	 */
	private Integer type;
	/**
	 * 没有找到上机软件路径的模型id列表，不传入规划
	 */
	private List<String> noFoundModelIds;
	/**
	 * 上机高度
	 */
	private BigDecimal height;
	/**
	 * 上机材料类型
	 */
	private String colorName;

}
