/*
 * Groups four lists into one response object. Lombok @Data generates their accessors, equals,
 * hashCode and toString, and nothing here fills or checks the lists.
 */
package com.prinono.dentalstation.entity.response;

import com.prinono.dentalstation.entity.dto.UserMaterialMapDto;
import com.prinono.dentalstation.entity.entity.mongo.Color;
import com.prinono.dentalstation.entity.entity.sys.SysEmbryopiece;

import java.util.List;

import lombok.Data;

@Data
public class CamCloudEquipmentRes {

    private List<EquipmentMaterialResp> machineList;

    private List<SysEmbryopiece> blankList;

    private List<Color> colorList;

    private List<UserMaterialMapDto> userMaterialMapDtos;
}
