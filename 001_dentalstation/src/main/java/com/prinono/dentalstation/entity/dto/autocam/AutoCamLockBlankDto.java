/*
 * Lombok data holder that groups cam, blank, material, color and order ids with area, height and a
 * list of model ids.
 */
package com.prinono.dentalstation.entity.dto.autocam;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

@Data
public class AutoCamLockBlankDto {

    private String camId;

    private String blankId;

    private BigDecimal area;

    private List<String> modelIds;

    private String userMaterialId;

    private Long colorId;

    private BigDecimal height;

    private String orderId;

    /**
     * Boxed Boolean, so it may be null as well as true or false.
     */
    private Boolean isCreate;
}
