/*
 * Plain data holder for a start request: order id, workspace, scan path, registry entries and
 * storage path configs, with Lombok @Data generating accessors, equals, hashCode and toString.
 */
package com.prinono.dentalstation.entity.request;

import com.prinono.dentalstation.entity.dto.RegistryDto;
import com.prinono.dentalstation.entity.entity.mongo.OrderStoragePathConfig;

import java.util.List;

import lombok.Data;

@Data
public class StartCadCamReq {
    private String orderId;
    private String workspace;
    private String scanSourcePath;
    /**
     * Starts as FDI tooth notation, so it stays FDI unless a setter replaces it.
     */
    private String notationType = "FDI";
    private Integer processFile;
    private String startVersion;
    private List<RegistryDto> registryList;
    private String localDisks;
    private String designParamId;
    private List<OrderStoragePathConfig> list;
}
