/*
 * Request bean pairing a serial number with a nullable Boolean permission flag.
 */
package com.prinono.dentalstation.entity.request;

import lombok.Data;

@Data
public class BindIntraoralReq {
    private String  sn;
    private Boolean isPermissionUse;
}
