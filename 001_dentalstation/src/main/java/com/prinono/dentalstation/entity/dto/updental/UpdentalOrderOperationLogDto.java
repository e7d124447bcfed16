/*
 * Records one order operation: the status it set, who did it and when.
 */
package com.prinono.dentalstation.entity.dto.updental;

import lombok.Data;

/**
 * 订单操作记录
 */
@Data
public class UpdentalOrderOperationLogDto {
    private Integer status;
    private Long operationUserId;
    private Long gmtCreate;
}
