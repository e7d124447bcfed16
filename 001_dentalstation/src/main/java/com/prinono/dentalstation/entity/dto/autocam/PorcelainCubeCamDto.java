/*
 * Holds a list of model ids together with the strategy machine, silo, jig, batch and collet ids
 * that go with them; Lombok builds accessors, toString and equality over all six fields.
 */
package com.prinono.dentalstation.entity.dto.autocam;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
public class PorcelainCubeCamDto {
    /**
     * 模型id
     */
    private List<String> modelIds;
    /**
     * 机器策略id
     */
    private Integer strategyMachineId;
    /**
     * 磨石仓
     */
    private Integer silo;
    /**
     * 夹具id
     */
    private Integer jigId;
    /**
     * 批次
     */
    private String batch;
    /**
     * 钻头id
     */
    private List<Integer> colletIds;
}
