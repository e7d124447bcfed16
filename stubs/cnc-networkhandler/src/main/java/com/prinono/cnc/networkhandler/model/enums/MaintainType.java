// Part of a small stand-in for the maker's CNC library (own code written from the station's callers).
package com.prinono.cnc.networkhandler.model.enums;

/**
 * Maintenance reported in EquipmentLogReq.maintainType.
 */
public enum MaintainType {

    MAKE_ZERO(1),
    CALIBRATION_START(2),
    CALIBRATION_END(3),
    RESET(4);

    public final int type;

    MaintainType(int type) {
        this.type = type;
    }

    /**
     * @throws IllegalArgumentException for an unknown or missing type
     */
    public static MaintainType getByType(Integer type) {
        for (MaintainType maintainType : values()) {
            if (type != null && maintainType.type == type) {
                return maintainType;
            }
        }
        throw new IllegalArgumentException("unknown maintain type: " + type);
    }
}
