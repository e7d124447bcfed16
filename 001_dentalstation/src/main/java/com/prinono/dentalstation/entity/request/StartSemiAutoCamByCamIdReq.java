/*
 * Holds the parameters for starting a semi-auto CAM job for one CAM id, with a nested per-model
 * entry type; Lombok @Data generates the accessors, equals, hashCode and toString.
 */
package com.prinono.dentalstation.entity.request;

import com.prinono.dentalstation.entity.dto.RegistryDto;

import java.util.List;

import lombok.Data;

/**
 * Semi Auto Cam 시작
 */
@Data
public class StartSemiAutoCamByCamIdReq {
    private String  camId;
    private List<String> fileModelIds;
    private String workspace;
    private List<RegistryDto> registrList;
    /**
     * A boxed Integer with no initializer, so it stays null until set.
     */
    private Integer startupType ;
    private String  localPath;
    private String  ip;
    private String  requestWebAddress;
    private String  localDisks;
    private UpdateCamReq updateCamReq;
    //가공완료 요청 여부
    private Boolean millingConfirm = false;

    private String wavySheetPath;
    /**
     * Each entry carries its own CAM id, model id and wave sheet path, next to the request-level
     * wavySheetPath.
     */
    private List<CamModel> camWaveModelList;

    // 일괄생성 ID
    private String autoCamBatchId;

    /**
     * camWaveModelList 에 mapping 되는 Class
     */
    @Data
    public static class CamModel {
        private String  camId;
        private String modelId;
        /***
         * 파도 cam 시트
         */
        private String wavySheetPath;
    }

}
