/*
 * Query holding a machine model and a jig name as plain strings.
 */
package com.prinono.dentalstation.entity.request;

import lombok.Data;

@Data
public class GetMachineInfoReq {

    private String machineModel;

    private String jigName;
    
}
