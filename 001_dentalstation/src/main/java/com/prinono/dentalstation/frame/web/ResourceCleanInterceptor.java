/*
 * Calls SecurityContext.remove() in afterCompletion. Spring invokes afterCompletion after the
 * handler finishes, even when it threw, so the values set for the request are dropped on the error
 * path too.
 */
package com.prinono.dentalstation.frame.web;

import com.prinono.dentalstation.frame.model.SecurityContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;

import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

@Slf4j
@Component
public class ResourceCleanInterceptor implements HandlerInterceptor {


    @Override
    public void afterCompletion(@NonNull HttpServletRequest request, @NonNull HttpServletResponse response, @Nullable Object handler, Exception ex) throws Exception {
        SecurityContext.remove();
    }
}
