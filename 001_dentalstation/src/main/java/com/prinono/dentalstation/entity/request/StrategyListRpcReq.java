/*
 * Strategy-list query by one machine or several, plus strategy type and agent name, with
 * Lombok-generated accessors.
 */
package com.prinono.dentalstation.entity.request;

import java.util.List;

import lombok.Data;

@Data
public class StrategyListRpcReq {


    private Integer machineId;
    //下载多个机台能用
    private List<Integer> machineIds;
    //策略类型
    private Integer strategyType;

    private String agentName;


}
