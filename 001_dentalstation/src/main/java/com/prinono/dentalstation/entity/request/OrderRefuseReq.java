/*
 * Refusal of an updental order, carrying the reason text and uploaded pictures, each given by
 * path, name and size.
 */
package com.prinono.dentalstation.entity.request;

import java.util.List;

import lombok.Data;

/**
 * 拒绝updental订单
 */
@Data
public class OrderRefuseReq {
    // updental订单ID
    private Long orderId;
    // 拒绝原因
    private String refuseReason;
    // 拒绝原因图片
    private List<Picture> pictures;

    @Data
    public static class Picture {
        private String path;
        private String filename;
        private Long size;
    }
}
