/*
 * Query filters: enter-time bounds as Long, value lists, redo and CAM-type flags, and a customer
 * name.
 */
package com.prinono.dentalstation.entity.request;

import java.util.List;

import lombok.Data;

@Data
public class ToCamPageCloudReq {


    private Long startEnterTime;

    private Long endEnterTime;

    private List<String> cadModelHeights;

    private List<String> userMaterialIds;

    private List<String> colorNames;

    private Integer redoModel;

    /**
     * A boxed Boolean, so it may also be null.
     */
    private Boolean camType;

    private String customerName;

}
