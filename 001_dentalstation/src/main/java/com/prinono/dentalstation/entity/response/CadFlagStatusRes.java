/*
 * Carries three boxed Boolean flags on scan data, order info and CAD reset; unset ones are null.
 */
package com.prinono.dentalstation.entity.response;

import lombok.Data;

@Data
public class CadFlagStatusRes {

    /**
     * 扫描数据一部分内容
     */
    private Boolean scanSourceChange;

    /**
     * 扫描数据的反馈状态
     */
    private Boolean orderInfoChange;

    /**
     * 重设CAD状态
     */
    private Boolean orderResetStatus;
}
