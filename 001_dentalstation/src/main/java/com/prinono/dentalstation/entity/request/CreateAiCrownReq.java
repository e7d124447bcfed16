/*
 * Gathers an order id, jaw and margin file paths, chosen teeth and TeethReq requirements for an AI
 * crown request.
 */
package com.prinono.dentalstation.entity.request;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Chained setters return this, allowing new CreateAiCrownReq().setOrderId(id).setRegion(r).
 */
@Data
@Accessors(chain = true)
public class CreateAiCrownReq {

    private Long orderId;

    /**
     * 上颌路径
     */
    private String upperJawPath;

    /**
     * 下颌路径
     */
    private String lowerJawPath;

    /**
     * 基牙路径
     */
    private String marginPath;

    /**
     * 要求
     */
    private List<TeethReq> requirement;

    /**
     * 选牙
     */
    private List<String> teeth;

    /**
     * 区域
     */
    private String region;
}
