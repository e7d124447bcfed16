/*
 * Query bean that selects blank specification ids by material, strategy machine and jig.
 */
package com.prinono.dentalstation.entity.request;

import lombok.Data;

@Data
public class BlankSpecificationIdsReq {
    private String  material;
    private Integer strategyMachineId; //设备Id
    private Integer jigId; //夹具类型
}
