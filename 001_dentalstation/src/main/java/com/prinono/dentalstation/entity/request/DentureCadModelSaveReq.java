/*
 * Request to save CAD models for an order, carrying the order and machine identifiers, the mill
 * method and the list of model entries.
 */
package com.prinono.dentalstation.entity.request;

import com.prinono.dentalstation.entity.dto.DentureCadModelDto;

import java.util.List;

import lombok.Data;

@Data
public class DentureCadModelSaveReq {
    private String orderId;
    private String machineId;
    /**
     * 本地服务器加工机id标识
     */
    private Integer localServerMachineId;
    private String millMethod;

    private List<DentureCadModelDto> models;
}
