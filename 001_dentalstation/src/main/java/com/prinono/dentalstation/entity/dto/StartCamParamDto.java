/*
 * Carries the parameters for starting a CAM run as one serializable object: who starts it, which
 * order, models, blanks, machines and strategies it covers, and which generation steps are
 * enabled. Lombok @Data supplies accessors, equals, hashCode and toString, so the class holds only
 * fields and their defaults. Four fields are bound to capitalized JSON keys through Jackson. The
 * models to process are held as a list of the nested model type.
 */
package com.prinono.dentalstation.entity.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.prinono.dentalstation.entity.dto.autocam.FunctionControlDto;
import com.prinono.dentalstation.entity.dto.strategy.StartCamStrategyDto;
import com.prinono.dentalstation.entity.dto.strategy.StartCamStrategyMachineDto;
import com.prinono.dentalstation.entity.entity.sys.SysEmbryopiece;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

@Data
public class StartCamParamDto implements Serializable {
    /**
     * Being a primitive long with default -1, this is never null, so -1 is what remains whenever
     * no company id is set.
     */
    private long companyInfoId = -1;
    /**
     * 员工id
     */
    private Integer staffId;
    /**
     * 是否交互
     * 0：不交互1：交互
     */
    private Integer isInteract = 1;
    /**
     * A primitive int that starts as 1, so it keeps that value unless explicitly overwritten.
     */
    private int source = 1;
    private Boolean isModify = true;
    /*后台的地址*/
    private String requestAddress;
    /*前端的地址*/
    private String requestWebAddress;

    private String taskType;
    private String ncCallBackType;
    private String closeCallBackType;
    private List<model> modelInfoList;
    @JsonProperty(value = "Language")
    private String language;
    /**
     * Defaults to a fixed local directory path, used whenever the caller supplies no strategy.
     */
    @JsonProperty(value = "Strategy")
    private String strategy = "D:/cam策略/平台策略包/";

    @JsonProperty(value = "WorkSpace")
    private String workSpace;

    @JsonProperty(value = "StartupType")
    private Integer startupType;
    private Integer camEquipmentId;
    /**
     * cam设备主表
     */
    private List<CamEquipmentDto> camEquipmentList;
    /**
     * 放大系数
     */
    private BigDecimal enlargeScale;
    /**
     * Primitive, so an unset order id reads as 0 rather than null.
     */
    private long orderId;
    private String orderName;
    private SysEmbryopiece blankData;

    /**
     * 仓库毛坯信息
     */
    private List<SysEmbryopiece> blankInfoList;
    /**
     * 料仓
     */
    private Integer silo;
    /**
     * 波纹模板
     */
    private String rippleModel;
    /**
     * 本地缓存路径
     */
    private String localCachePath;
    /**
     * 是否生成NC
     */
    private Boolean isGenerateNC;
    /**
     * 是否强制生成NC
     */
    private Boolean isForceGenerateNC;
    /**
     * 是否只启动自动cam
     */
    private Boolean isStartAutoCam;
    /**
     * 自动cam单id
     */
    private String orderAutoCamId;
    /**
     * 重新自动cam使用原来的模型
     */
    private Boolean isUseOldModel = false;
    /**
     * 删除失败的模型
     */
    private Boolean isDeleteFailModel = false;
    /**
     * 紧凑排样
     */
    private Boolean isCompactPacking = false;
    /**
     * 删除模型id
     */
    private List<Integer> deleteModelIds;
    /**
     * 指定模型id
     */
    private List<Integer> appointModelIds;
    /**
     * 是否要求铣刀区域必须在毛坯内
     */
    private Boolean isMillAreaInBlank = true;
    /**
     * 毛坯安全距离
     */
    private BigDecimal blankSafeDistance = new BigDecimal("0.2");
    /**
     * 是否检查模型有效性
     */
    private Boolean isCheckModelValid = false;

    /**
     * 工艺策略信息
     */
    private StartCamStrategyDto strategyPavilionInfo;
    /**
     * 机器台策略信息
     */
    private List<StartCamStrategyMachineDto> strategyMachines;
    /**
     * 是否重新自动cam
     */
    private Boolean isReAutoCam = false;
    /**
     * 功能控制参数
     */
    private FunctionControlDto functionControl;
    /**
     * 波纹片路径
     */
    private List<WavySheetPathDto> wavySheetPath;

    /**
     * A non-static inner class, so each instance is bound to an enclosing StartCamParamDto
     * instance.
     */
    @Data
    public class model {
        private Integer modelId;
        private String modelType;
        private BigDecimal modelHeight;
        private String modelPath;
        private String boxNumber;
        private List<BigDecimal> mainDir;
        private String machiningProcess;
        /**
         * 是否有孔
         */
        private Boolean hasHole;
    }
}
