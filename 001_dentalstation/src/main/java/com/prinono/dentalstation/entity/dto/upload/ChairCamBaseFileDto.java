/*
 * Like CamBaseFileDto but without the collet, tool, global batch and continuous machining fields,
 * and with a list of design unit uuids added.
 */
package com.prinono.dentalstation.entity.dto.upload;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class ChairCamBaseFileDto extends BaseFileDto implements Serializable {
    /** 文件类型 */
    private Integer fileType;
    /** 模型id */
    private List<String> modelId;
    /** 批次id */
    private Integer batchId;
    /** 设计单元 */
    private List<String> desginUnitUuids;
    /** 模型信息 */
    private List<CamModelDto> modelInfoList;
}
