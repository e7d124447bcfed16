package com.prinono.dentalstation.entity.request;

import java.util.List;

import lombok.Data;

/**
 * <p>
 * 发送nc
 * </p>
 *
 */
@Data
public class SendNcReq {
    /**
     * nc id列表
     */
    private List<String> ncIds;
    /**
     * 工艺库id
     */
    private String camId;
    /**
     * 设备id
     */
    private String equipmentId;
    /**
     * 设备名称
     */
    private String equipmentName;

}
