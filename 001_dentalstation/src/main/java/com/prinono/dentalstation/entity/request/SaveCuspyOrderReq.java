/*
 * Request body for saving a Cuspy order, holding its identifiers, delivery time and hours,
 * pictures, CAD and design settings, memo and style units; Lombok @Data generates accessors,
 * equals, hashCode and toString.
 */
package com.prinono.dentalstation.entity.request;

import com.prinono.dentalstation.entity.entity.mongo.cuspy.CuspyStyleUnit;

import java.util.List;

import lombok.Data;

@Data
public class SaveCuspyOrderReq {
    private String orderId;
    private String labOrderNum;
    private String orderNum;
    private Long deliverTime;
    private Long deliverHours;
    private Boolean needProjectFile;
    private List<String> orderPictureList;
    private Integer cadType;
    private String designParamId;
    private String orderMemo;
    List<CuspyStyleUnit> cuspyStyleUnitList;
}
