package com.prinono.dentalstation.entity.dto.cuspy;

import java.util.List;

import lombok.Data;

/**
 * 设计请求参数实体
 **/
@Data
public class CuspyOrderBaseSendDto {

    /**
     * 邮箱
     */
    private String email;

    /**
     * 源单号
     */
    private String sourceOrderNum;

    /**
     * 单号
     */
    private String labTradeinfoNum;

    /**
     * 技术类型
     */
    private Integer techType;

    /**
     * CAD类型
     */
    private Integer cadType;

    /**
     * 是否暂存
     */
    private Integer isTempFile;

    /**
     * 加急时间
     */
    private Long turnaroundTime;

    /**
     * 交付时间
     */
    private Long deliveryTime;

    /**
     * 口内照
     */
    private List<CuspyFileDto> highPhotoPics;

    /**
     * 客户留言
     */
    private String clientMemo;

    /**
     * 留言附件
     */
    private List<CuspyFileDto> memoFiles;

    /**
     * 牙体数量
     */
    private Integer toothQuantity;

}
