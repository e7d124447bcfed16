/*
 * Turns exceptions escaping any controller into an R failure body, after logging the caller's
 * remote address, the request URI and the stack trace. Spring picks the handler whose declared
 * type is closest to the thrown one. So hutool IO failures and GlobalException get their own codes
 * and data. Other runtime exceptions, checked exceptions and assertion errors fall back to
 * returning only their message.
 */
package com.prinono.dentalstation.frame.handler;

import cn.hutool.core.io.IORuntimeException;

import com.prinono.dentalstation.frame.model.GlobalException;
import com.prinono.dentalstation.frame.model.R;
import com.prinono.dentalstation.frame.model.StateCode;

import javax.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * 全局异常处理
 */
@Slf4j
@RestControllerAdvice
public class GlobalExceptionHandler {

    /**
     * Logged as a network request failure; the client gets the fixed SERVER_NO_INTERNET code and
     * message, not the raw exception text.
     */
    @ExceptionHandler(IORuntimeException.class)
    public R<?> handleHutoolIORuntimeException(IORuntimeException e, HttpServletRequest request) {
        String requestURI = request.getRequestURI();
        String remoteAddr = request.getRemoteAddr();
        log.error("请求人'{}', 请求地址'{}', 发生网络请求异常.", remoteAddr, requestURI, e);
        return R.fail(StateCode.SERVER_NO_INTERNET.code, StateCode.SERVER_NO_INTERNET.message);
    }

    @ExceptionHandler(GlobalException.class)
    public R<?> handleGlobalException(GlobalException e, HttpServletRequest request) {
        String requestURI = request.getRequestURI();
        String remoteAddr = request.getRemoteAddr();
        // Code, message and data all come from the exception itself, so a business error reaches
        // the client with whatever payload it carried.
        int code = e.getCode();
        String message = e.getMessage();
        Object data = e.getData();
        log.error("请求人'{}', 请求地址'{}', 发生业务异常.", remoteAddr, requestURI, e);
        return R.fail(code, message, data);
    }

    @ExceptionHandler(RuntimeException.class)
    public R<Void> handleRuntimeException(RuntimeException e, HttpServletRequest request) {
        String requestURI = request.getRequestURI();
        String remoteAddr = request.getRemoteAddr();
        log.error("请求人'{}', 请求地址'{}', 发生未知异常.", remoteAddr, requestURI, e);
        // The exception's message is passed on as the failure text, and it may be null for
        // exceptions created without one.
        return R.fail(e.getMessage());
    }

    @ExceptionHandler(Exception.class)
    public R<Void> handleException(Exception e, HttpServletRequest request) {
        String requestURI = request.getRequestURI();
        String remoteAddr = request.getRemoteAddr();
        log.error("请求人'{}', 请求地址'{}', 发生系统异常.", remoteAddr, requestURI, e);
        return R.fail(e.getMessage());
    }

    /**
     * AssertionError is an Error rather than an Exception, so the Exception handler above never
     * receives it and it needs this separate handler.
     */
    @ExceptionHandler(AssertionError.class)
    public R<Void> handleAssertionError(Error e, HttpServletRequest request) {
        String requestURI = request.getRequestURI();
        String remoteAddr = request.getRemoteAddr();
        log.error("请求人'{}', 请求地址'{}', 发生断言错误.", remoteAddr, requestURI, e);
        return R.fail(e.getMessage());
    }

}
