package com.prinono.dentalstation.entity.entity.sys;

import lombok.Data;

/**
 * 策略所属公司，只读第一条
 */
@Data
public class StrategyCompany {
    /**
     * 公司类型，"UP3D" 时才同步本地老CAM订单
     */
    private String companyType;
}
