/*
 * Unchecked business error carrying a numeric code, a message and optional data; the static except
 * methods build it for callers to throw.
 */
package com.prinono.dentalstation.frame.model;

import lombok.Getter;

/**
 * 业务异常，GlobalExceptionHandler returns its code, message and data in the response envelope.
 */
@Getter
public class GlobalException extends RuntimeException {

    private final int code;

    private final String message;

    private final Object data;

    public GlobalException(int code, String message, Object data) {
        // super(message) also sets Throwable's message, so logs and stack traces show the same
        // text.
        super(message);
        this.code = code;
        this.message = message;
        this.data = data;
    }

    /**
     * Takes code and message from stateCode, and data is null.
     */
    public static GlobalException except(StateCode stateCode) {
        return new GlobalException(stateCode.code, stateCode.message, null);
    }

    public static GlobalException except(int code, String message) {
        return new GlobalException(code, message, null);
    }

    public static GlobalException except(int code, String message, Object data) {
        return new GlobalException(code, message, data);
    }

}
