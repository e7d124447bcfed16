package com.prinono.dentalstation.entity.dto.cuspy;

import java.util.List;

import lombok.Data;

/**
 * 设计响应参数实体
 **/
@Data
public class CuspyOrderReceiveDto {

    /**
     * 单号
     */
    private String labTradeinfoNum;

    /**
     * CAD类型
     */
    private Integer cadType;

    /**
     * 是否完成
     */
    private Integer isFinished;

    /**
     * 牙位设计
     */
    private List<CuspyToothReceiveDto> teeth;

    /**
     * 病例文件详情
     */
    private List<CuspyModelReceiveDto> cadFileDto;


}
