/*
 * Mongo-Plus maps this plain data holder to a MongoDB document. Lombok's @Data generates getters,
 * setters, equals, hashCode and toString. No field is validated or derived here.
 */
package com.prinono.dentalstation.entity.entity.mongo;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;

import java.util.List;

import lombok.Data;

@Data
public class OrderCamNcFile {

    /**
     * The AUTO id type leaves generation of this key to the library rather than the caller.
     */
    @ID(type = IdTypeEnum.AUTO)
    private String id;
    private String camId;
    private String name;
    private String url;
    private String localPath;
    private Long fileSize;
    private String printImage;
    /**
     * Held next to the single-string printImage, and modelIdList next to modelIds; nothing in this
     * class keeps either pair in step.
     */
    private List<String> printImageList;
    private String modelIds;
    private List<String> modelIdList;
    private Integer ncStatus;
    private Integer batchId;
    private Long globalBatchId;
    private Boolean hasProcessed;
    private Boolean dummy;
    private String equipmentId;
    private Long startTime;
    private Long completeTime;
    private Boolean isNotSpecified;
    private Boolean isUseSpecified;
    private Integer ncDownloadStatus;
    private Boolean autoMillingConfirm;
    private List<String> jigIds;
    private String toolConfig;
    private Boolean isSupportContinuousMachining;
    private Long gmtCreate;
}
