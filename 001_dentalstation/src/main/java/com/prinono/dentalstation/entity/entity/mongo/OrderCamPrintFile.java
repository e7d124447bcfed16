/*
 * Stores a print file for a CAM support: its CAM order, an Integer batchId and a Long
 * globalBatchId, its name and size, and both its remote url and its local path.
 */
package com.prinono.dentalstation.entity.entity.mongo;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;

import lombok.Data;

/**
 * CAM支架打印文件
 */
@Data
public class OrderCamPrintFile {

    @ID(type = IdTypeEnum.AUTO)
    private String id;
    private String camId;
    private Integer batchId;
    private Long globalBatchId;
    private String name;
    private Long fileSize;
    private String url;
    private String localPath;
    private Long gmtCreate;
}
