/*
 * Bundles the fields of a CAM callback into a Lombok @Data holder. Every field is a boxed type, so
 * any of them may be null when unset.
 */
package com.prinono.dentalstation.entity.dto;

import java.util.List;

import lombok.Data;

@Data
public class CamCallBackDto {
    private Integer type;
    private String area;
    private Integer fileType;
    private Integer colletId;
    private String filePath;
    /**
     * A list, so one callback can name several models.
     */
    private List<String> modelId;
    private Integer batchId;
    private Long globalBatchId;
    private String fileName;
    private String orderAutoCamId;
    private Integer camStatus;
    private List<Integer> colletIds;
    private String toolConfig;
    private Boolean isSupportContinuousMachining;
}
