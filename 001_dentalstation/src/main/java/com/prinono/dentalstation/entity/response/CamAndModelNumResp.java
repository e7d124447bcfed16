package com.prinono.dentalstation.entity.response;

import lombok.Data;

/**
 * 积压模型和盘数量返回
 */
@Data
public class CamAndModelNumResp {

    /**
     * 要处理的模型数量
     */
    private Long processModelNum;

    /**
     * 要做的CAM数量
     */
    private Long camNum;

    /**
     * 要使用的盘块数量
     */
    private Long blankNum;

    /**
     * 已处理的启动批次数量
     */
    private Long processedModelNum;

    /**
     * 自动做块批次数量
     */
    private Long autoCamBatchNum;

    /**
     * 手动做块批次数量
     */
    private Long camBatchNum;
}
