/*
 * Pairs a tooth string with an integer style type; Lombok generates accessors.
 */
package com.prinono.dentalstation.entity.request;

import lombok.Data;

@Data
public class TeethReq {
    private String tooth;
    private Integer styleType;
}
