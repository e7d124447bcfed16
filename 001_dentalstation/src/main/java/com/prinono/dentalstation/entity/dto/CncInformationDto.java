/*
 * Lombok generates accessors for every field, and the Integer fields stay null unless set.
 */
package com.prinono.dentalstation.entity.dto;

import lombok.Data;

@Data
public class CncInformationDto {
    private String equipmentId;
    private String progress;
    private Integer rowNum;
    private Integer surplueTimeTotal;
    private Integer surplusTime;
    private String mainAxisSpeed;
}
