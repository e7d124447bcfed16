/*
 * Uploads CAD models for one order, with each model described by an UploadCadModelDto.
 */
package com.prinono.dentalstation.entity.request;

import com.prinono.dentalstation.entity.dto.UploadCadModelDto;

import java.util.List;

import lombok.Data;

/**
 * 上传CAD模型
 */
@Data
public class UploadCadModelReq {
    // 订单ID
    private String orderId;

    private List<UploadCadModelDto> models;
}
