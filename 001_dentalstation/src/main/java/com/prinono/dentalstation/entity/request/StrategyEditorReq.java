/*
 * Request holding a workspace, two strategy ids and a jig name; Lombok @Data generates its
 * accessors.
 */
package com.prinono.dentalstation.entity.request;

import lombok.Data;

@Data
public class StrategyEditorReq {
    //工作空间
    private String workspace;
    //版本配置注入id
    private Integer strategyMachineId;

    private Integer strategyConfigId;

    private String jigName;

}
