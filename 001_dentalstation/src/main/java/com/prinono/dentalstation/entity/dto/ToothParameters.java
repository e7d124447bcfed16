/*
 * Lombok data holder pairing a tooth with its style and crown-generation settings.
 */
package com.prinono.dentalstation.entity.dto;

import lombok.Data;

@Data
public class ToothParameters {
    private String tooth;
    private Integer styleType;
    private AICrownGenerateParameterDto aiCrownGenerateParameter;
}
