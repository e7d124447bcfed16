/*
 * Stores the error codes of one model from an automatic CAM run. The record is linked to that run
 * by orderAutoCamId and to the model by modelId and tooth.
 */
package com.prinono.dentalstation.entity.entity.mongo;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;

import java.util.List;

import lombok.Data;

/**
 * 自动CAM失败的模型错误，每个模型一条
 */
@Data
public class CamAutoErrorModel {

    @ID(type = IdTypeEnum.AUTO)
    private String id;
    private String orderAutoCamId;
    private String modelId;
    private String tooth;
    /**
     * 各类错误码
     */
    private List<String> direction;
    /**
     * These category lists use the same names as the ones in CamAutoErrorModelDto, so the two
     * types line up field for field.
     */
    private List<String> margin;
    private List<String> type;
    private List<String> mill;
    private List<String> pin;
    private List<String> position;
    private List<String> steady;
    private List<String> strategy;
    private List<String> other;
}
