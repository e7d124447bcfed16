/*
 * Pairs a CAM order id with the list of models to add.
 */
package com.prinono.dentalstation.entity.dto;

import java.util.List;

import lombok.Data;

@Data
public class AddModelCamCloudDto {

    private Integer camOrderId;

    private List<OrderModelCamCloudDto> modelList;
}
