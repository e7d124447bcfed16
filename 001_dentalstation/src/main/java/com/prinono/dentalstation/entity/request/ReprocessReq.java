/*
 * Holds an equipment id, an Integer silo and an NC file id; Lombok generates accessors.
 */
package com.prinono.dentalstation.entity.request;

import lombok.Data;

@Data
public class ReprocessReq {
    private String equipmentId;
    private Integer silo;
    private String ncFileId;
}
