/*
 * Response object holding one CAM case's data for the client: the blank, acrylic scaling, model
 * and colour settings, equipment, and the machine, jig and collet used for processing. It has no
 * logic of its own. Lombok generates its accessors, and every field stays null until set, except
 * three processing flags that start as false.
 */
package com.prinono.dentalstation.entity.response;

import com.prinono.dentalstation.entity.dto.CamDetailMaterialDto;
import com.prinono.dentalstation.entity.dto.CamDetailSpecificationDto;
import com.prinono.dentalstation.entity.dto.strategy.JigHeadDto;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

@Data
public class OrderCamResp {
    //CAM案例ID
    private String id;
    //石料ID
    private String blankId;
    //CAM案例名称
    private String camName;
    //总颗数
    private Integer toothNum;
    //石料尺寸
    private String specification;
    //石料尺寸列表
    private List<String> specifications;
    //石料尺寸列表(详细)
    private List<CamDetailSpecificationDto> CamDetailSpecifications;
    //石料用途
    private Integer type;
    //剩余石料高度
    private BigDecimal height;
    //石料直径
    private String diam;
    //亚克力石料尺寸
    private String enlargeScale;
    //亚克力是否等比
    private Boolean isUniformScaling;
    //亚克力石料X轴尺寸
    private String enlargeScaleX;
    //亚克力石料Y轴尺寸
    private String enlargeScaleY;
    //亚克力石料Z轴尺寸
    private String enlargeScaleZ;
    //牙齿模型组合
    private String materialName;
    //用户模型组合id
    private String userMaterialId;
    //用户模型组合名称
    private String userMaterialName;
    //品牌
    private String brand;
    //分类
    private String category;
    //用户牙齿模型名称
    private List<String> userMaterialNames;
    //模型设置
    private List<CamDetailMaterialDto> materials;
    //配色
    private String colorName;
    //配色列表
    private List<String> colorNames;
    //批号
    private String batch;
    //牙模编码
    private String lotNumber;
    //区域
    private String area;
    //可用石料数量
    private Integer usableBlanks;
    //模型图片
    private String image;
    //模型缓存地址
    private String localPath;
    //缓存文件uuid
    private String cacheUuid;
    //设备
    private String equipmentId;
    /**
     * Filed under the equipment heading with equipmentId. As plain Strings they remain null when
     * not set.
     */
    private String equipmentName;
    private String equipmentModel;
    //创建时间戳
    private Long gmtCreate;
    //最近修改时间戳
    private Long gmtModified;
    //操作人
    private String staffName;
    //是否被删除
    private Boolean isDelete;
    //是否为推荐方案
    private Boolean isRecommendEmb = false;
    //石料是否已用完
    private Boolean isExhausted;
    //是否为空白案例
    private Boolean dummy;
    //是否重新选择过石料
    private Boolean isReSelect = false;
    //是否正在加工
    private Boolean isProcessing = false;
    //加工的机床id
    private Integer strategyMachineId;
    //加工的机床名称
    private String strategyMachineName;
    //加工的机床类型
    private String strategyMachineType;
    //加工的机床型号编码
    private String strategyMachineModelCode;
    //加工的机械手仓位id
    private Integer silo;
    //加工的刀盘id
    private Integer jigId;
    //加工的刀盘名称
    private String jigName;
    //加工的刀头列表
    private List<JigHeadDto> jigHeadList;
    //加工的夹具id
    private Integer colletId;
    //CAM案例加工状态
    private Integer camStatus;
    //模型名称
    private List<String> modelNames;
    //是否为同步订单
    private Boolean isSync;

    /**
     * A boxed Integer, so it can be null as well as holding a number.
     */
    private Integer oldOrderId;

    /**
     * Kept apart from localPath, so each path is set independently.
     */
    private String oldOrderLocalPath;

    /**
     * 快速设计步骤
     */
    private Integer stepType;

    /**
     * Unlike isRecommendEmb, isReSelect and isProcessing, this flag has no default, so it can be
     * null as well as true or false.
     */
    private Boolean hasSteps;
}
