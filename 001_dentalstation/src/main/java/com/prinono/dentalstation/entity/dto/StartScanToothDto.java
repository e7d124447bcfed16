/*
 * Wraps one StartScanToothInfoDto in a single field named tooth.
 */
package com.prinono.dentalstation.entity.dto;

import lombok.Data;

@Data
public class StartScanToothDto {
    private StartScanToothInfoDto tooth;
}
