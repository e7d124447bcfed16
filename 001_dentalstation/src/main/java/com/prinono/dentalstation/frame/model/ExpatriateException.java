/*
 * Unchecked exception carrying an integer code beside its message; the except factories build it
 * from an ExpatriateErrorCode, and Lombok generates the getters for code and message.
 */
package com.prinono.dentalstation.frame.model;

import lombok.Getter;

@Getter
public class ExpatriateException extends RuntimeException {

    private final int code;
    private final String message;

    public ExpatriateException(int code, String message) {
        super(message);
        this.code = code;
        this.message = message;
    }

    public static ExpatriateException except(ExpatriateErrorCode errorCode) {
        return new ExpatriateException(errorCode.code, errorCode.message);
    }

    public static ExpatriateException except(ExpatriateErrorCode errorCode, Exception e) {
        // Only the cause's message is kept, after a colon, and the cause itself is not attached; a
        // cause whose message is null yields a ":null" suffix.
        return new ExpatriateException(errorCode.code, errorCode.message + ":" + e.getMessage());
    }

}
