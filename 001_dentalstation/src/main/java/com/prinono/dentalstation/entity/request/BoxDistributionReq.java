/*
 * Request bean that assigns an auto-CAM batch id to a cabinet, named by its entity name and
 * display name.
 */
package com.prinono.dentalstation.entity.request;

import lombok.Data;

@Data
public class BoxDistributionReq {
    private String autoCamBatchId;

    /**
     * 柜子实体名称
     */
    private String boxNum;

    /**
     * 柜子名称
     */
    private String equipmentName;
}
