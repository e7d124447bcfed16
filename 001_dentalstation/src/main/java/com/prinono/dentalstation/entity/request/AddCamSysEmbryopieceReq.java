/*
 * Request body that takes every field of SysEmbryopiece and adds the strategy machine, jig, blank,
 * color and user material ids, plus brand and category.
 */
package com.prinono.dentalstation.entity.request;

import com.prinono.dentalstation.entity.entity.sys.SysEmbryopiece;

import lombok.Data;

/**
 * Lombok's generated equals and hashCode compare only the fields declared here, not the inherited
 * ones.
 */
@Data
public class AddCamSysEmbryopieceReq extends SysEmbryopiece {

    private Integer strategyMachineId;

    private Integer jigId;

    private String blankId;

    private Long colorId;

    private String userMaterialId;

    private String userMaterialName;

    private String brand;

    private String category;
}
