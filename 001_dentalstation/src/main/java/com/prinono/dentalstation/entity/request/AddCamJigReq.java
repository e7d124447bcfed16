/*
 * Request carrying a CAM order id and its specification list; Lombok generates the accessors.
 */
package com.prinono.dentalstation.entity.request;

import java.util.List;

import lombok.Data;

@Data
public class AddCamJigReq {

    /**
     * 订单id
     */
    private String camOrderId;

    /**
     * 规格参数
     */
    private List<AddCamSysEmbryopieceReq> specifications;
}
