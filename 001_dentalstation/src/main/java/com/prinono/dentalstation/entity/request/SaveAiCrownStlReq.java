/*
 * Saves AI crown STL results for a cloud order, with one entry per STL in stls.
 */
package com.prinono.dentalstation.entity.request;

import com.prinono.dentalstation.entity.dto.AiCrownStlDto;

import java.util.List;

import lombok.Data;

/**
 * 保存AI冠stl
 */
@Data
public class SaveAiCrownStlReq {
    // 云端订单ID
    private Long orderId;

    // 消息类型
    private Integer msgType;

    private List<AiCrownStlDto> stls;
}
