// Part of a small stand-in for the maker's CNC library (own code written from the station's callers).
package com.prinono.cnc.networkhandler.model.exception;

import com.prinono.cnc.networkhandler.model.enums.CncStateCode;

import lombok.Getter;

/**
 * A refused device request; the dispatchers answer it as {code, msg}.
 */
@Getter
public class CncBusinessException extends RuntimeException {

    private final int code;

    public CncBusinessException(int code, String msg) {
        super(msg);
        this.code = code;
    }

    public static CncBusinessException except(CncStateCode stateCode) {
        return new CncBusinessException(stateCode.getCode(), stateCode.getMsg());
    }
}
