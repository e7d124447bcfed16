/*
 * Holds request criteria as a Lombok @Data bean, which generates accessors, equals, hashCode and
 * toString; all fields are reference types, so any criterion can be left null.
 */
package com.prinono.dentalstation.entity.request;

import java.util.List;

import lombok.Data;

@Data
public class HistoryCamPageReq {
    private List<String> materialNames;

    private List<String> userMaterialNames;

    private List<String> userMaterialIds;

    private String specification;

    private List<String> colorNames;

    private List<String> cadModelHeights;

    private String recommendHeight;

    private Long timeStart;

    private Long timeEnd;

    private String equipmentName;

    private String equipmentId;

    private List<Integer> strategyMachineIds;

    /**
     * Both a single jigId and a jigIds list exist; the class itself does not reconcile them.
     */
    private Integer jigId;

    private List<Integer> jigIds;

    private List<String> strategyMachineNames;

    private List<String> ids;

    private List<String> noIds;

    private String batch;

    private Boolean isExhausted;

    private Boolean isUsed;

    private Integer type;

    private String camName;

    private Boolean isDelete;

    private Integer stepType;
}
