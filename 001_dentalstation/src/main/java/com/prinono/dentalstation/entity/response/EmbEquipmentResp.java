/*
 * Response pairing equipment entries with user material mappings in two separate lists; Lombok
 * @Data generates the accessors.
 */
package com.prinono.dentalstation.entity.response;

import com.prinono.dentalstation.entity.dto.EmbEquipmentDto;
import com.prinono.dentalstation.entity.dto.UserMaterialMapDto;

import java.util.List;

import lombok.Data;

@Data
public class EmbEquipmentResp {
    private List<EmbEquipmentDto> embEquipmentDtos;
    private List<UserMaterialMapDto> userMaterialDtos;
}
