/*
 * Request body for starting an AI CAD run on an order, bundling workspace, scan source path,
 * registry entries, design parameter id and storage path configs.
 */
package com.prinono.dentalstation.entity.request;

import com.prinono.dentalstation.entity.dto.RegistryDto;
import com.prinono.dentalstation.entity.entity.mongo.OrderStoragePathConfig;

import java.util.List;

import lombok.Data;

@Data
public class StartAiCadReq {

    private String orderId;
    private String workspace;
    private String scanSourcePath;
    /**
     * Each new instance starts as "FDI"; any setter call, even with null, replaces it.
     */
    private String notationType = "FDI";
    private String startVersion;
    private List<RegistryDto> registryList;
    private String designParamId;
    private Integer aiCadType;
    private List<OrderStoragePathConfig> list;
}
