/*
 * Bundles a list of order ids, a workspace string and a list of OrderStoragePathConfig entries,
 * reusing that mongo entity type directly; Lombok supplies accessors.
 */
package com.prinono.dentalstation.entity.request;

import com.prinono.dentalstation.entity.entity.mongo.OrderStoragePathConfig;

import java.util.List;

import lombok.Data;

@Data
public class RealDeleteOrderReq {

    private List<String> orderIds;

    private String workspace;

    private List<OrderStoragePathConfig> list;
}
