package com.prinono.dentalstation.entity.entity.mongo;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

/**
 * Each coded option reserves 0 for conflict management; misfits holds a list of codes, the other
 * options a single code.
 */
@Data
public class AutoCamConfig {
    @ID(type = IdTypeEnum.AUTO)
    private String id;
    /*
    * true开启自动排产 false关闭
    * */
    private Boolean start;
    /*
    * 模型内错位类型对应处理方式，0冲突管理 1非填充区加固 2填充区加固
    * */
    private List<Integer> misfits;
    /*
    * 模型间相交处理方式，0冲突管理 1精加工错位
    * */
    private Integer different;
    /*
    * 复合PMMA作为锚延对应方式，0冲突管理 1旧排产 2新排产
    * */
    private Integer compositedPMMA;
    /*
    * 自动制作悬臂加工类型，0冲突管理 1控制方向加工 2当前方向加工
    * */
    private Integer autoMilling;
    /*
    * 航空支持 残余面达成率
    * */
    private BigDecimal residualLimitationsPercentage;
}
