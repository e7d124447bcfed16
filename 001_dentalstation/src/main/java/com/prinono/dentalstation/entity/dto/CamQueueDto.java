package com.prinono.dentalstation.entity.dto;

import com.prinono.dentalstation.entity.entity.mongo.CamQueue;
import com.prinono.dentalstation.entity.entity.mongo.OrderCam;
import com.prinono.dentalstation.entity.entity.mongo.OrderCamNcFile;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * CAM排版队列
 */
@EqualsAndHashCode(callSuper=true)
@Data
public class CamQueueDto extends CamQueue {
    //工单
    private OrderCam orderCam;
    //是否收费
    private Boolean isCharge;
    //当前使用的nc文件id
    private String currentNcFileId;
    //当前工单所有nc文件信息
    private List<OrderCamNcFile> ncFileList;
    //选择夹具使用的列表
    private List<MillJigDto> orderCamJigList;
}
