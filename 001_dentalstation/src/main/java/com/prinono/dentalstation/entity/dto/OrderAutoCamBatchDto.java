/*
 * Holds the data for one automated CAM production batch: material, brand and color, the equipment
 * and silo, the machine and jig used, model counts, NC file and CAM references, and status flags.
 * It has no behavior of its own. Singular and list forms such as specification and specifications,
 * or ncFileId and ncFileIds, are separate fields that nothing here keeps in step. The three model
 * counts are not checked to add up.
 */
package com.prinono.dentalstation.entity.dto;

import java.util.List;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString over every field, so a new
 * field changes equality and output. All fields are wrapper or reference types and may stay null.
 */
@Data
public class OrderAutoCamBatchDto {

    //  ID
    private String id;

    //  区域
    private String area;

    //  物料名
    private String materialName;

    //  检索的关键词
    private String userMaterialName;

    //  品牌
    private String brand;

    //  类型
    private String category;

    //  放大比例
    private String enlargeScale;

    //  颜色/规格
    private String colorName;

    //  批次的完成时间
    private Long completeTime;

    //  状态
    private Integer status;

    //  生产设备名
    private String equipmentName;

    //  生产设备ID
    private String equipmentId;

    //  SILO位
    private Integer silo;

    //  制作的机器ID
    private Integer strategyMachineId;

    //  制作的机器名
    private String strategyMachineName;

    //  制作的机器类型
    private String strategyMachineType;

    //  下嵌件制作的夹具名称
    private String jigName;

    //  模型数量
    private Integer modelNum;

    //  制作图片
    private String image;

    //  打印图片数据
    private String printImage;

    //  类型
    private Integer type;

    //  规格
    private String specification;

    //  规格列表
    private List<String> specifications;

    // 非盘块-规格
    private List<NoRoundSpecificationDto> noRoundSpecifications;

    //  批次
    private String batch;

    //  批次单号
    private String lotNumber;

    //  NC文件id
    private String ncFileId;

    //  NC文件id 数组
    private List<String> ncFileIds;

    //  CAM id
    private String camId;

    //  状态是否异常
    private Boolean isError;

    //  制作模型总数量
    private Integer allModelCount;

    //  制作模型成功数量
    private Integer successModelCount;

    //  制作模型失败数量
    private Integer failedModelCount;

}
