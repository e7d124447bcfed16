/*
 * Lombok @Data bean pairing an account with an Integer area code, not a String as elsewhere.
 */
package com.prinono.dentalstation.entity.request;

import lombok.Data;

@Data
public class VerifyCodeReq {

    private String account;

    private Integer areaCode;
}
