package com.prinono.dentalstation.entity.dto.autocam;

import lombok.Data;

/**
 * 上机软件功能接口的权限控制
 */
@Data
public class FunctionControlDto {
	// 是否可以导入模型，默认为true
	private Boolean isImportModel = true;

}
