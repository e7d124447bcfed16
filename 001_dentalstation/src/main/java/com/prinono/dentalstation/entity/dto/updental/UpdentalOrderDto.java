/*
 * Mutable Lombok data holder for one order: identifiers, company, patient and doctor names,
 * status, times, teeth, zip location and several integer-coded process settings.
 */
package com.prinono.dentalstation.entity.dto.updental;

import java.util.List;

import lombok.Data;

@Data
public class UpdentalOrderDto {
    private Integer id;
    private Integer orderId;
    /**
     * Unlike the other identifiers, this one is a Long rather than an Integer.
     */
    private Long operationUserId;
    private Integer companyId;
    private String companyName;
    private String patientName;
    private String desc;
    private Integer status;
    private String refuseReason;
    private Long sendTime;
    private Long receiveTime;
    private Boolean hasChanged;
    /**
     * @deprecated 字段已经废弃
     */
    @Deprecated
    private String scanPath;
    private List<UpdentalTeethDto> teeth;
    private String zipUrl;
    private String zipPath;
    private Integer zipUploadStatus;
    private String doctorName;
    private Integer orderType;
    private Integer productionProcess;
    private Integer processingMethod;
    private Integer designMethod;
    private Integer occlusalMode;
    /**
     * Each nested LinkOrderDto holds an order id, lab order number and scan path list.
     */
    private List<LinkOrderDto> linkOrderList;

    private Boolean needUpdate;
}
