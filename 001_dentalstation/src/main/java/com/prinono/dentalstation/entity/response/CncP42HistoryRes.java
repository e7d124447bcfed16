/*
 * Lombok-built response holder grouping an equipment's NC history entries with its cam, batch and
 * a completion time value.
 */
package com.prinono.dentalstation.entity.response;

import com.prinono.dentalstation.entity.dto.NcHistoryDto;

import java.util.List;

import lombok.Data;

@Data
public class CncP42HistoryRes {
    private String equipmentId;
    private String camId;
    private String camName;
    private String batch;
    private List<NcHistoryDto> ncList;
    private Long completeTime;
}
