package com.prinono.dentalstation.entity.dto;

import com.prinono.dentalstation.entity.entity.mongo.OrderCamPrintFile;

import java.util.List;

import lombok.Data;

@Data
public class NcFileDto {
    /**
     * NC文件ID
     */
    private String id;

    /**
     * NC文件名称
     */
    private String name;

    /**
     * 机器设备名称
     */
    private String equipmentName;

    /**
     * 料仓编号：-1表示未知，1 2代表料仓
     */
    private Integer silo;

    /**
     * CAM模型ID
     */
    private String modelIds;

    /**
     * 打印预览图片
     */
    private String printImage;

    /**
     * 整盘ID
     */
    private Long globalBatchId;

    /**
     * NC上传时间
     */
    private Long gmtCreate;

    /**
     * NC状态：-1 文件夹主动删除， 0 等待 ，1 上机  2 完成 3  报废备用 4 备用 5 异常 6 删除
     */
    private Integer ncStatus;

    /**
     * 完成时间
     */
    private Long completeTime;

    /**
     * model 列表
     */
    private List<CamDetailModelDto> modelDtos;

    /**
     * NC绑定的打印文件列表
     */
    private List<OrderCamPrintFile> printFiles;
}
