/*
 * Extends OrderCam with an equipment type and a list of nc program files. Because of callSuper,
 * the generated equals and hashCode also compare the inherited OrderCam fields.
 */
package com.prinono.dentalstation.entity.response;

import com.prinono.dentalstation.entity.dto.CamNcFileDto;
import com.prinono.dentalstation.entity.entity.mongo.OrderCam;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class CncCamItemRes extends OrderCam {
    
    /**
     * 机器类型
     */
    private Integer equipmentType;
    
    /**
     * nc程序列表
     */
    private List<CamNcFileDto> ncFileList;
}
