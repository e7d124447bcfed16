/*
 * Holds option values for several automatic layout settings, where each group of constants reuses
 * the same small numbers.
 */
package com.prinono.dentalstation.entity.enums;

/**
 * 自动排版系统配置
 */
public enum AutoCamConfigEnum {

    /**
     * 超过高度后:自动创建铣床
     */
    MISFIT_HEIGHT(1),
    /**
     * 颜色不符:自动创建铣床
     */
    @Deprecated
    MISFIT_COLOR(2),
    /**
     * 铣床不符:自动创建铣床
     */
    MISFIT_CREATE(3),
    /**
     * 超过高度后:与订单颜色相同
     */
    DIFFERENT_DIFFERENT(1),
    /**
     * 超过高度后:停止排版
     */
    DIFFERENT_STOP(2),
    /**
     * 排版计划模式:自动排版
     */
    AUTO_MILLING(1),
    /**
     * 排版计划模式:排版确认
     */
    AUTO_MILLING_CONFIRM(2);

    /**
     * Values repeat across groups: MISFIT_HEIGHT, DIFFERENT_DIFFERENT and AUTO_MILLING all hold 1,
     * so status alone cannot say which constant it came from.
     */
    private final int status;

    public int getStatus() {
        return status;
    }

    AutoCamConfigEnum(int status) {
        this.status = status;
    }
}
