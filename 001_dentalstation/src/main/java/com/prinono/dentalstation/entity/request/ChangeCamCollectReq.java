/*
 * Carries camId with oldColletId and newColletId; Lombok @Data generates accessors.
 */
package com.prinono.dentalstation.entity.request;

import lombok.Data;

@Data
public class ChangeCamCollectReq {
    private String camId;
    private Integer oldColletId;
    private Integer newColletId;
}
