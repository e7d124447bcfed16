/*
 * Bundles activation information for five applications, each in its own ActivationInfoDto field,
 * with unset ones left null.
 */
package com.prinono.dentalstation.entity.dto.upload;

import com.prinono.dentalstation.entity.dto.ActivationInfoDto;

import lombok.Data;

@Data
public class AllActivationInfoDto {
    private ActivationInfoDto dentalStation2025;
    private ActivationInfoDto upcad;
    private ActivationInfoDto upcam;
    private ActivationInfoDto modelEditor;
    private ActivationInfoDto dentureCad;
}
