// Part of a small stand-in for the maker's CNC library (own code written from the station's callers).
package com.prinono.cnc.networkhandler.model.enums;

/**
 * Machine state reported in CncReq.code (callback).
 */
public enum SceneType {

    ST_DEFAULT(0),
    ST_FINISH(1),
    ST_BUSY_MACHINE(2),
    ST_BUSY_ADJUST(3),
    ST_BUSY_ERROR(4),
    ST_BUSY_UPCNC(5),
    ST_DESTROY(6),
    ST_BUSY_OTHER(7);

    public final int code;

    SceneType(int code) {
        this.code = code;
    }

    /**
     * @throws IllegalArgumentException for an unknown or missing code
     */
    public static SceneType getByCode(Integer code) {
        for (SceneType type : values()) {
            if (code != null && type.code == code) {
                return type;
            }
        }
        throw new IllegalArgumentException("unknown scene code: " + code);
    }
}
