package com.prinono.dentalstation.entity.dto;

import com.prinono.dentalstation.entity.dto.strategy.StartCamStrategyMachineDto;

import java.util.List;

import lombok.Data;

/**
 * 活动义齿任务对象。
 */
@Data
public class StartDentureOrderDto {
    /** task.id */
    private Long orderId;
    /** 资源库版本 */
    private String version;
    /** 资源库路径 */
    private String resource;
    /** 活动目录 */
    private String workSpace;
    /** 是否进行咬合架处理（1|2|3） */
    private Integer biteRimsProcess;
    /** 要生产的内容 (1 只出模型, 2 制作义齿) */
    private Integer productionProcess;
    /** 加工方式（部件编号），对于咬合架是 1 现模切削，2 蜡模铣削，3 打印蜡模，对于义齿是 1 蜡模铣削，2 蜡模打印，3 树脂铣削 */
    private Integer millMethod;
    /** 设计方式（部件编号）1 正向模式，2 逆向模式 */
    private Integer designMethod;
    /** 做的东西（部件编号），1 咬合架现模， 2 咬合架蜡模，3 临时，4 金属，5 牙冠桥，6 种植牙冠桥 */
    private Integer productionItem;
    /** 病人信息对象 */
    private OrderInformation orderInformation;
    /** 病人图 */
    private List<String> patientPics;
    /** 外部STL文件 */
    private List<String> extFiles;
    /** 机器策略的详细配置内容 */
    private List<StartCamStrategyMachineDto> strategyMachines;
    /** 是否是重启动作（目前只有金属框架的毛坯粘接使用到）1 是 0 否 */
    private Integer orderRestart;
    /** 服务地址，需要包含详细路径 */
    private String requestAddress;
    /**
     * Kept as a plain string like the other paths; nothing here checks that it exists or what
     * format it has.
     */
    private String wavySheetPath;
    /** technologyProcess 0 常规制作 1 切削生产 */
    private Integer technologyProcess;
    /** 订单ID，用于出库 */
    private String orderNum;

    /**
     * Static nested, so it can be created without an outer instance. The Lombok-generated toString
     * includes the patient name, medical number and notes, so logging this object writes them out.
     * Gender is only documented as 1 or 2, but any integer is accepted.
     */
    @Data
    public static class OrderInformation {
        /** 病人姓名 */
        private String patientName;
        /** 医生名称 */
        private String doctor;
        /** 病历号 */
        private String medicalNumber;
        /** 性别（1 男 2 女） */
        private Integer gender;
        /** 生日 */
        private Long birth;
        /** 备注 */
        private String notes;
        /** 主诉 */
        private String chiefComplaint;
        /** 方案描述 */
        private String schemeDescription;
    }
}
