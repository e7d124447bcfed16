/*
 * Carries a new model order for one cam id as a list of model id and sort pairs.
 */
package com.prinono.dentalstation.entity.dto;

import java.util.List;

import lombok.Data;

/**
 * (CamModel)实体类
 * 用于修改模型顺序
 */
@Data
public class CamModelSortDto {
    private Integer camId;
    private List<ModelSort> modelSorts;

    @Data
    public static class ModelSort{
        private Integer modelId;
        private Integer sort;
    }

}
