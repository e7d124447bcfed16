/*
 * Lombok's @Data response pairing two Integer ids, each of which may be null.
 */
package com.prinono.dentalstation.entity.response;

import lombok.Data;

/**
 * @ClassName MachineInfoRes
 */
@Data
public class MachineInfoRes {
    private Integer strategyMachineId;
    private Integer jigId;
}
