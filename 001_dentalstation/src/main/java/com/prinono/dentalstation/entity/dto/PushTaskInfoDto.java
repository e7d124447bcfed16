/*
 * Lombok data object with order, staff, task type, cache path and a list of callback ids.
 */
package com.prinono.dentalstation.entity.dto;

import java.util.List;

import lombok.Data;

/**
 * @Description 推送任务信息dto
 **/

@Data

public class PushTaskInfoDto {
    /**
     * The fields are package-private, so code in other packages goes through the generated public
     * accessors.
     */
    String orderId;
    String staffId;
    String taskType;
    String cachePath;
    List<String> callbackIds;
}
