/*
 * Request body carrying one equipment identifier; Lombok @Data generates its accessors.
 */
package com.prinono.dentalstation.entity.request;

import lombok.Data;

@Data
public class FaultRecordReq {

    private String equipmentId;

}
