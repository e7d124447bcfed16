/*
 * Stores one automatic CAM run for an order as a Mongo document: its batch and CAM ids, the chosen
 * models, the generated archives and NC files, the failed tooth positions, the operator and the
 * completion time. Lombok @Data generates all accessors.
 */
package com.prinono.dentalstation.entity.entity.mongo;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;
import com.prinono.dentalstation.entity.dto.CamModelDto;

import java.util.List;

import lombok.Data;

@Data
public class OrderAutoCam {
    /**
     * With the AUTO id type, the mongo library assigns the id, so callers leave it unset before
     * insert.
     */
    @ID(type = IdTypeEnum.AUTO)
    private String id;

    private String orderId;

    private String autoCamBatchId;

    private String camId;

    private Integer status;

    private List<String> modelIds;

    private List<CamModelDto> camModels;

    private String image;//生成的压缩包
    private String printImage;//生成的压缩包
    private String camOrderFile;
    private String ncFileId;//nc文件
    /**
     * Kept beside the single ncFileId, so a run can record either one NC file or several.
     */
    private List<String> ncFileIds;//nc文件
    private List<String> deleteFailModelList;//没有CAD的牙位号

    private Long gmtCreate;//创建时间


    private Long completeTime;//生成完成时间
    private String staffId;//生成时人员操作
    private Integer button;//1,后置tab切换 0，取消


}
