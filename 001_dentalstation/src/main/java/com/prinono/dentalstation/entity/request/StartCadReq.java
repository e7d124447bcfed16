/*
 * Data holder like the CAD/CAM request, adding articulator, view flag, type, time and export
 * transform fields; Lombok @Data generates its accessors.
 */
package com.prinono.dentalstation.entity.request;

import com.prinono.dentalstation.entity.dto.RegistryDto;
import com.prinono.dentalstation.entity.entity.mongo.OrderStoragePathConfig;

import java.util.List;

import lombok.Data;

@Data
public class StartCadReq {
    private String orderId;
    private String workspace;
    private String scanSourcePath;
    private String exoArticulator;
    /**
     * Starts as FDI tooth notation unless a setter replaces it.
     */
    private String notationType = "FDI";
    private List<RegistryDto> registryList;
    private Integer isCadView;
    private Integer cadType;
    private Long time;
    private Integer processFile;
    private String startVersion;
    private String designParamId;
    /**
     * Boxed Boolean that starts true, but a setter can still make it false or null.
     */
    private Boolean exportedModelTransform=true;
    private List<OrderStoragePathConfig> list;
}
