/*
 * Lombok data holder for one equipment's knife figures; it declares no document id.
 */
package com.prinono.dentalstation.entity.entity.mongo;

import lombok.Data;

@Data
public class EquipmentKnife {

    private String equipmentId;

    private Integer knifeNum;

    private Integer spare;

    private Integer usedTime;

    private Integer serviceLife;
}
