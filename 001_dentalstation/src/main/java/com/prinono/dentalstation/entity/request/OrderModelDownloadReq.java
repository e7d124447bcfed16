package com.prinono.dentalstation.entity.request;

import java.util.List;

import lombok.Data;

/**
 * 订单模型下载请求实体类，用于接收订单模型下载请求的参数，
 * 包含了要下载的文件模型ID列表以及工作空间等信息。
 */
@Data
public class OrderModelDownloadReq {

    /**
     * 文件模型ID列表，用于指定要下载的订单模型的ID集合。
     */
    private List<String> fileModelIds;

    /**
     * 工作空间，用于指定模型下载的目标位置。
     */
    private String workspace;

}
