/*
 * Lombok data holder pairing two nullable Boolean flags with a nested export record.
 */
package com.prinono.dentalstation.entity.response;

import com.prinono.dentalstation.entity.dto.DataExportDto;

import lombok.Data;

@Data
public class OrderExportInfoRes {

    private Boolean isExecuting;

    private Boolean isStopping;

    private DataExportDto dataExportInfo;
}
