/*
 * Sets whether an intraoral scanner, found by serial number and mcuId, may be used.
 */
package com.prinono.dentalstation.entity.request;

import lombok.Data;

@Data
public class UpdateIntraoralLimitReq {
    /**
     * 口内扫描仪sn
     */
    private String sn;
    /**
     * mcuId
     */
    private String mcuId;
    /**
     * 是否允许使用用户
     */
    private Boolean isPermissionUse;
}
