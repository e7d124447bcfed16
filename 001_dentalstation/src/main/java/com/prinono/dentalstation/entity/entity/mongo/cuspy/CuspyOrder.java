/*
 * Holds one order as a MongoDB document: its identifiers, delivery timing, scan, project and
 * picture files, CAD type, linked design parameters, and status, step, error, environment and
 * language data. It has no logic of its own. Each file field pairs a temporary local name with an
 * OSS url, and the pictures use two parallel lists.
 */
package com.prinono.dentalstation.entity.entity.mongo.cuspy;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;
import com.prinono.dentalstation.entity.entity.mongo.DesignParam;

import java.util.List;

import lombok.Data;

/**
 * Lombok's Data generates getters, setters, equals, hashCode and toString over every field, so
 * adding a field changes equality and the printed output.
 */
@Data
public class CuspyOrder {

    /**
     * Marks id as the document key, using the library's AUTO id type; this is separate from the
     * business orderId.
     */
    @ID(type = IdTypeEnum.AUTO)
    private String id;

    /**
     * 订单号
     */
    private String orderId;

    /**
     * 实验室订单号
     */
    private String labOrderNum;

    /**
     * 下单平台的 CompanyNo
     */
    private String createCompanyNo;

    /**
     * 序号字段
     */
    private String orderNum;

    /**
     * 产品所需时效
     */
    private Long deliverTime;

    /**
     * 取件时效时间
     */
    private Long deliverHours;

    /**
     * 是否需要客户的工程文件
     */
    private Boolean needProjectFile;

    /**
     * 扫描件临时文件名
     */
    private String scanFile;

    /**
     * 扫描件原始名称
     */
    private String scanFileName;

    /**
     * 扫描文件大小
     */
    private Long scanFileSize;

    /**
     * 扫描件OSS url
     */
    private String scanFileOss;

    /**
     * 工程件临时文件名
     */
    private String tempFilePath;

    /**
     * 工程件OSS url
     */
    private String tempFileOssPath;

    /**
     * 订单中的图片资源
     */
    private List<String> orderPictureList;

    /**
     * 订单中的图片资源 OSS
     */
    private List<String> orderPictureOssList;

    /**
     * cad软件类型
     */
    private Integer cadType;

    /**
     * 关联的补偿参数id
     */
    private String designParamId;

    /**
     * 补偿参数详情
     */
    private DesignParam designParam;

    /**
     * 订单备注信息
     */
    private String orderMemo;

    /**
     * 订单状态
     */
    private Integer cuspyOrderStatus;

    /**
     * 订单的进度
     */
    private Integer cuspyOrderStep;

    /**
     * 错误码
     */
    private Integer errorCode;

    /**
     * 错误描述信息
     */
    private String errorMessage;

    /**
     * 所属环境
     */
    private String env;

    /**
     * 客户端语言
     */
    private String lang;

    /**
     * 订单创建时间戳
     */
    private Long gmtCreate;

    /**
     * 订单是否被删除
     */
    private Boolean isDelete;

}
