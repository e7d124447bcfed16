package com.prinono.dentalstation.entity.request;

import lombok.Data;

/**
 * 料仓上料
 */
@Data
public class SiloRefuelingReq {
    // 设备ID
    private String equipmentId;

    // 起始料位
    private Integer start;

    // 结束料位
    private Integer end;
}
