/*
 * Pairs a slot number with a CNC tray status; both are boxed, so either may be null.
 */
package com.prinono.dentalstation.entity.entity.mongo.sub;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class CncSiloStatusItem {
    /**
     * 材料槽编号
     */
    private Integer siloCode;
    /**
     * CNC托盘状态
     */
    private Boolean cncSiloStatus;
}
