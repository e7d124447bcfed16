/*
 * Status record of an online AI CAD job that links a string local order id to a numeric cloud id,
 * with status codes and timestamps.
 */
package com.prinono.dentalstation.entity.response;

import lombok.Data;

@Data
public class OnlineAiCadStatusRes {
    private String localOrderId;
    private Long cloudOrderId;
    private String collisionMinioPath;
    /**
     * 状态码
     */
    private Integer statusCode;
    /**
     * 失败原因码
     */
    private Integer failureCode;
    /**
     * 创建时间
     */
    private Long gmtCreate;
    /**
     * 修改时间
     */
    private Long gmtModified;
}
