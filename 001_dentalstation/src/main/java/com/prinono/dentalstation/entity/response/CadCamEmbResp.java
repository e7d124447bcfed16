/*
 * Groups two lists of DTOs: supported manufacturers and supported specifications.
 */
package com.prinono.dentalstation.entity.response;

import com.prinono.dentalstation.entity.dto.CadCamFinishDto;
import com.prinono.dentalstation.entity.dto.CadCamSpecificationsDto;

import java.util.List;

import lombok.Data;

/**
 * Lombok supplies the accessors, equals and toString.
 */
@Data
public class CadCamEmbResp {

    // 支持的生产商
    private List<CadCamFinishDto> producats;

    // 支持的规格
    private List<CadCamSpecificationsDto> specifications;

}
