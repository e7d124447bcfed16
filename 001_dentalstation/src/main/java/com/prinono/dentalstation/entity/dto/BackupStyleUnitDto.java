/*
 * Holds one tooth position with its style type and repair type codes.
 */
package com.prinono.dentalstation.entity.dto;

import lombok.Data;

@Data
public class BackupStyleUnitDto {
	/**
	 * 牙位
	 */
	private String tooth;
	/**
	 * 款式类型
	 */
	private Integer styleType;
	/**
	 * 修复类型
	 */
	private Integer repairType;
}
