/*
 * Lombok data holder that links one tooth string to its list of error codes.
 */
package com.prinono.dentalstation.entity.dto.autocam;

import java.util.List;

import lombok.Data;

@Data
public class AutoCamErrorOptDto {

    private String tooth;

    private List<String> errorCode;
}
