/*
 * Holds one tooth entry, with accessors generated by Lombok @Data.
 */
package com.prinono.dentalstation.entity.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;

@Data
public class METoothDto {
    private Integer tooth;
    /**
     * Null type values are left out of serialized JSON instead of written as null.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer preparationType;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer implantType;
}
