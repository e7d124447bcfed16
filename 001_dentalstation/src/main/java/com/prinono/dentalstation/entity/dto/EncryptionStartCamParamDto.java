/*
 * Pairs an encryption string with a request address string.
 */
package com.prinono.dentalstation.entity.dto;

import lombok.Data;

@Data
public class EncryptionStartCamParamDto {

    private String encryption;

    private String requestAddress;
}
