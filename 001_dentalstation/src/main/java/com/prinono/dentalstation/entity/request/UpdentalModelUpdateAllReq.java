/*
 * Carries only an updental order id, held as a nullable Integer.
 */
package com.prinono.dentalstation.entity.request;

import lombok.Data;

@Data
public class UpdentalModelUpdateAllReq {

    private Integer updentalOrderId;
}
