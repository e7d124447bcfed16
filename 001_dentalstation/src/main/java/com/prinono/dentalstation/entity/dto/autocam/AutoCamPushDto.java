package com.prinono.dentalstation.entity.dto.autocam;

import com.prinono.dentalstation.entity.entity.mongo.OrderModel;

import java.util.List;
import java.util.Set;

import lombok.Data;

/**
 * Field initializers make axes 5 and isModelFilter false on construction, but the generated
 * setters can still set either to null.
 */
@Data
public class AutoCamPushDto {
	/**
	 * 操作员id
	 */
	private String staffId;
	/**
	 * 模型id
	 */
	private List<String> modelIds;
	/**
	 * 订单id
	 */
	private String orderId;
	/**
	 * 轴数，默认5轴   3轴-3  5轴-5
	 */
	private Integer axes = 5;
	/**
	 * 用于过滤的材料类型
	 */
	private Set<String> materialType;
	/**
	 * 用于过滤的模型类型
	 */
	private Set<String> modelType;
	/**
	 * model集合
	 * models 是一个包含多个 `model` 对象的列表，每个 `model` 对象包含模型的 ID（`id`）、材料类型（`materialType`）和模型类型（`modelType`）。
	 */
	private List<model> models;
	/**
	 * 判断是否由筛选条件进行筛选
	 */
	private Boolean isModelFilter = false;
	/**
	 * 上机批次号
	 */
	private String autoCamBatchId;
	/**
	 * 模型数据集合
	 */
	private List<OrderModel> orderModels;
	/**
	 * 模型id集合
	 */
	private List<String> orderModelIds;
	/**
	 * 需要上机区域的模型的id集合
	 */
	private List<String> needAreaModelIds;

	/**
	 * One entry of models; generated equality compares id, materialType and modelType together.
	 */
	@Data
	public static class model {
		/**
		 * 模型的id
		 */
		private String id;
		/**
		 * 模型材料类型
		 */
		private String materialType;
		/**
		 * 模型类型
		 */
		private String modelType;

	}
}
