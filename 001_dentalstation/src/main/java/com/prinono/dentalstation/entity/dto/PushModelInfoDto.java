/*
 * Lombok data object grouping an order id, model id, numeric type and ossPath.
 */
package com.prinono.dentalstation.entity.dto;

import lombok.Data;

/**
 * @Description 推送模型信息dto
 **/

@Data
public class PushModelInfoDto {
    private String OrderId;
    private String modelId;
    private Integer type;
    private String ossPath;
}
