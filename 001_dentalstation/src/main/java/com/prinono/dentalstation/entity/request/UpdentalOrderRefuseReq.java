/*
 * Lombok @Data bean for refusing an order: the order id, the refusal reason, and a list of
 * attached files.
 */
package com.prinono.dentalstation.entity.request;

import com.prinono.dentalstation.entity.dto.UpdentalAttachFileDto;

import java.util.List;

import lombok.Data;

/**
 * 个人端拒绝订单
 *
 */
@Data
public class UpdentalOrderRefuseReq {
    private Long orderId;
    // 拒绝原因
    private String refuseReason;

    // 拒绝原因文档请求
    private List<UpdentalAttachFileDto> attachFiles;

}
