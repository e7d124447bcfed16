/*
 * Carries one top-level UserMaterial plus a list of jig entries, each pairing a collet id with its
 * own UserMaterial.
 */
package com.prinono.dentalstation.entity.dto;

import com.prinono.dentalstation.entity.entity.mongo.UserMaterial;

import java.util.List;

import lombok.Data;

@Data
public class ExportCamOrderDto {

    private UserMaterial userMaterial;

    private List<ExportCamJigDto> jigMaterials;

    /**
     * Static, so entries are built without an outer instance.
     */
    @Data
    public static class ExportCamJigDto {

        private Integer colletId;

        private UserMaterial userMaterial;
    }

}
