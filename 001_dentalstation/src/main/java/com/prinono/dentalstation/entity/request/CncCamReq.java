package com.prinono.dentalstation.entity.request;

import java.util.List;

import lombok.Data;

/**
 * 未指定设备的cam查询条件
 */
@Data
public class CncCamReq {
    // cam名称
    private String camName;

    // 开始时间
    private Long startTime;

    // 结束时间
    private Long endTime;

    // 设备类型
    private List<Integer> equipmentTypes;
}
