/*
 * Request data for updating CAM info, with Lombok-generated accessors and no logic.
 */
package com.prinono.dentalstation.entity.request;

import java.util.List;

import lombok.Data;

@Data
public class UpdateCamInfoReq {
    private String id;
    /**
     * A single specification and a list both exist; nothing here requires either or keeps them
     * consistent.
     */
    private AddCamSysEmbryopieceReq specification;
    private List<AddCamSysEmbryopieceReq> specifications;
    private String materialName;
    private String userMaterialId;
    private String userMaterialName;
    private String equipmentName;
    private Integer machineConfigId;
    private Boolean dummy;
    private String equipmentId;
    private Integer silo;
    private String enlargeScale;
}
