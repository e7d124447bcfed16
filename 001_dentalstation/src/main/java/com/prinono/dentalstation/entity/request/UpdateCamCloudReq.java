/*
 * Request data for updating a CAM record, with Lombok generating getters, setters, equals,
 * hashCode and toString; the class has no logic or validation of its own.
 */
package com.prinono.dentalstation.entity.request;

import com.prinono.dentalstation.entity.dto.CamUpdateColletDto;

import java.util.List;

import lombok.Data;

@Data
public class UpdateCamCloudReq {
    private String camId;
    private Integer type;
    private Integer localServerMachineId;
    private Integer jigId;
    private String userMaterialId;
    private String height;
    private String camName;
    private Long colorId;
    /**
     * Boxed fields stay null when left unset, and height and scale values are held as strings that
     * nothing here parses.
     */
    private Integer silo;
    private String enlargeScale;
    private Boolean isUniformScaling;
    private String enlargeScaleX;
    private String enlargeScaleY;
    private String enlargeScaleZ;
    private Integer stepType;
    private String batch;
    private String lotNumber;
    /**
     * Collets come as a list of DTOs and may be null or empty.
     */
    private List<CamUpdateColletDto> collets;
}
