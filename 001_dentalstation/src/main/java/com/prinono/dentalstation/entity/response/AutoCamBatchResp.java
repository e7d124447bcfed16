/*
 * Extends the stored AutoCam batch record with staff, logo and per-status count fields for
 * display. Because callSuper is true, equals and hashCode also compare the inherited fields.
 */
package com.prinono.dentalstation.entity.response;

import com.prinono.dentalstation.entity.entity.mongo.AutoCamBatch;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class AutoCamBatchResp extends AutoCamBatch {

    private String staffName;
    private String logo;
    /**
     * Counts are boxed Integers, so an unset count stays null rather than zero.
     */
    private Integer successNum;
    private Integer failNum;
    private Integer confirmedNum;
    private Integer completedNum;
    private Integer inProgressNum;
    private Integer generateNcNum;
    private Integer notGenerateNcNum;
    private Integer type;
}
