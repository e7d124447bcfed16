/*
 * Response data with one pending AI CAD record DTO and a list of order id strings.
 */
package com.prinono.dentalstation.entity.response;

import com.prinono.dentalstation.entity.dto.AiCadPendingRecordDto;

import java.util.List;

import lombok.Data;

@Data
public class AiCadRecordRes {
    private AiCadPendingRecordDto currentStaffInProcessRecord;
    private List<String> allInProgressOrderIds;
}
