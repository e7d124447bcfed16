/*
 * Response holding the details of one AutoCam batch: cut counts, progress, last cut time and lists
 * of missing models, all models and NC file ids. Lombok @Data generates its getters, setters,
 * equals, hashCode and toString, so the class has no logic of its own. Whoever builds the response
 * sets each value, and any field left unset stays null.
 */
package com.prinono.dentalstation.entity.response;

import com.prinono.dentalstation.entity.dto.OrderAutoCamBatchDto;
import com.prinono.dentalstation.entity.dto.autocam.AutoCamNoFoundModelDto;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

/**
 * AutoCam批次詳情
 */
@Data
public class AutoCamBatchDetailInfoResp {

    /**
     * 主鍵id
     */
    private String id;

    /**
     * Staff name carried as plain text; nothing in this class fills it or links it to the id.
     */
    private String staffName;

    /**
     * 模型數
     */
    private Integer modelNums;

    /**
     * 最後一次切割時間
     */
    private Long lastCamTime;

    /**
     * 切割次數
     */
    private Integer camNums;

    /**
     * 切割進度
     */
    private BigDecimal camProgress;

    /**
     * 未找到的模型id
     *
     * @see AutoCamNoFoundModelDto
     */
    private List<String> noFoundModelIds;

    /**
     * 未找到模型
     */
    private List<AutoCamNoFoundModelDto> AutoCamNoFoundModels;

    /**
     * 全部模型
     */
    private List<OrderAutoCamBatchDto> orderAutoCams;

    /**
     * nc檔案id
     */
    private List<String> ncFileIds;

    /**
     * 所有模型個數
     */
    private Integer allModelCount;

    /**
     * 成功模型個數
     */
    private Integer successModelCount;

    /**
     * 失敗模型個數
     */
    private Integer failedModelCount;
}
