/*
 * Registers three interceptors on every path except the favicon and error paths. They are ordered
 * so resource cleaning runs first, then token setting, then the auth check.
 */
package com.prinono.dentalstation.frame.config;

import com.prinono.dentalstation.frame.web.AuthRequireInterceptor;
import com.prinono.dentalstation.frame.web.ResourceCleanInterceptor;
import com.prinono.dentalstation.frame.web.TokenSetterInterceptor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 拦截器配置
 *
 */
@Component
public class InterceptorConfig implements WebMvcConfigurer {

    @Autowired
    private ResourceCleanInterceptor resourceCleanInterceptor;

    @Autowired
    private TokenSetterInterceptor tokenSetterInterceptor;

    @Autowired
    private AuthRequireInterceptor authRequireInterceptor;

    /**
     * Shared by all three registrations, so an excluded path skips every interceptor.
     */
    private static final String[] excludePath = {"/favicon.ico", "/error"}; //拦截器例外路径


    /**
     * A lower order runs earlier in preHandle, so the order is -250, then -100, then -50. The auth
     * interceptor therefore always follows the token setter. Spring runs the completion callbacks
     * in reverse order, so resource cleaning finishes last.
     */
    @Override
    public void addInterceptors(InterceptorRegistry registry) {

        //资源清除
        registry.addInterceptor(resourceCleanInterceptor)
                .addPathPatterns("/**")
                .excludePathPatterns(excludePath)
                .order(-250);

        //token注入
        registry.addInterceptor(tokenSetterInterceptor)
                .addPathPatterns("/**")
                .excludePathPatterns(excludePath)
                .order(-100);

        //鉴权校验
        registry.addInterceptor(authRequireInterceptor)
                .addPathPatterns("/**")
                .excludePathPatterns(excludePath)
                .order(-50);

    }

}
