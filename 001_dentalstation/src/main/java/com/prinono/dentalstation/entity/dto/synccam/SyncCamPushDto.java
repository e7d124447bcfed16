/*
 * Lombok @Data gives this four-counter holder getters, setters, equals, hashCode and toString.
 */
package com.prinono.dentalstation.entity.dto.synccam;

import lombok.Data;

@Data
public class SyncCamPushDto {
    private Integer allCount;
    private Integer finishCount;
    private Integer errorCount;
    private Integer repeatCount;
}
