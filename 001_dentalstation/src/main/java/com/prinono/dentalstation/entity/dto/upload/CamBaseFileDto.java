/*
 * Extends the base file data with machining details: file type, collet, batch and global batch
 * ids, tool setting, a continuous machining flag, model ids and per-model CamModelDto entries.
 */
package com.prinono.dentalstation.entity.dto.upload;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class CamBaseFileDto extends BaseFileDto implements Serializable {

    /** 文件类型 */
    private Integer fileType;
    /** 卡盘id */
    private Integer colletId;
    /** 模型id列表 */
    private List<String> modelId;
    /** 批次ID */
    private Integer batchId;
    /** 合台后全局批次ID */
    private Long globalBatchId;
    /** 刀具配置 */
    private Integer toolConfig;
    /** 是否支持连续加工 */
    private Boolean isSupportContinuousMachining;
    /** 模型信息列表 */
    private List<CamModelDto> modelInfoList;
}
