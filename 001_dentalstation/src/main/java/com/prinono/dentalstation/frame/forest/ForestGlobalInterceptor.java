/*
 * Intercepts each Forest HTTP call whose result is R, decorating the outgoing request and
 * converting remote failures into GlobalException. Before sending, it adds a client source header,
 * cpu id and device name headers computed once in init, and a language header from
 * SecurityContext. It then adds a token taken from a ForestToken-annotated String argument, or
 * else from the logged-in user. On success, it maps the body code: some codes log every user out,
 * one clears the data, 200 passes through, and the rest throw. Transport errors are classified as
 * a timeout, a bad HTTP status or any other failure.
 */
package com.prinono.dentalstation.frame.forest;

import com.dtflys.forest.exceptions.ForestNetworkException;
import com.dtflys.forest.exceptions.ForestRuntimeException;
import com.dtflys.forest.http.ForestRequest;
import com.dtflys.forest.http.ForestResponse;
import com.dtflys.forest.interceptor.Interceptor;
import com.dtflys.forest.reflection.ForestMethod;
import com.prinono.dentalstation.entity.entity.mongo.up3d.Up3dUser;
import com.prinono.dentalstation.frame.annotation.ForestToken;
import com.prinono.dentalstation.frame.constants.HeaderConstants;
import com.prinono.dentalstation.frame.model.GlobalException;
import com.prinono.dentalstation.frame.model.R;
import com.prinono.dentalstation.frame.model.SecurityContext;
import com.prinono.dentalstation.frame.model.StateCode;
import com.prinono.dentalstation.frame.persistcache.PersistCache;
import com.prinono.dentalstation.frame.persistcache.PersistKey;
import com.prinono.dentalstation.service.OrderService;
import com.prinono.dentalstation.service.Up3dService;
import com.prinono.dentalstation.service.Up3dUserService;
import com.prinono.dentalstation.util.NetUtil;
import com.prinono.dentalstation.util.WinUtil;

import java.lang.reflect.Parameter;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

/**
 * @description: 全局forest拦截器，通过设置Exception，统一处理http异常
 */
@Slf4j
@Component
public class ForestGlobalInterceptor implements Interceptor<R<?>> {
    @Autowired
    private Up3dService up3dService;

    @Autowired
    private Up3dUserService up3dUserService;

    @Autowired
    private OrderService orderService;

    @Autowired
    private PersistCache persistCache;

    /**
     * cpu id
     */
    private String cpuId;

    /**
     * 计算机名称
     */
    private String deviceName;

    /**
     * cpuId may stay null, which later suppresses both the mac and deviceName headers. deviceName
     * falls back to the persisted server id when the local name is empty or its lookup throws. The
     * fallback inside the catch is unguarded, so an exception there propagates out of init.
     */
    @PostConstruct
    public void init() {
        // 获取cpu id，获取失败时为null
        try {
            this.cpuId = WinUtil.getCpuId();
            log.info("cpu id: {}", this.cpuId);
        } catch (Exception e) {
            log.error("获取cpu id失败，将使用服务器id作为标识，error: ", e);
            this.cpuId = null;
        }

        // 获取机器名称，如果无法获取，取服务器缓存中的id
        try {
            // URL-encoding turns names with non-ASCII or reserved characters into an ASCII header
            // value.
            this.deviceName = URLEncoder.encode(NetUtil.getLocalName(), StandardCharsets.UTF_8);
            log.info("deviceName: {}", this.deviceName);

            if (ObjectUtils.isEmpty(this.deviceName)) {
                log.info("deviceName 为 '' , 将使用服务器id作为标识: {}", this.deviceName);
                this.deviceName = URLEncoder.encode(persistCache.get(PersistKey.SERVER_ID), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            log.error("获取deviceName失败，将使用服务器id作为标识，error: ", e);
            this.deviceName = URLEncoder.encode(persistCache.get(PersistKey.SERVER_ID), StandardCharsets.UTF_8);
        }
    }

    @Override
    public void onInvokeMethod(ForestRequest request, ForestMethod method, Object[] args) {
        // 添加header
        request.addHeader("source", "DENTAL_HOUSE_2025");  // 客户端类型
        // deviceName is sent only together with a cpu id.
        if (!ObjectUtils.isEmpty(cpuId)) {
            request.addHeader("mac", cpuId);   //  客户端标识 (cpu id)
            request.addHeader("deviceName", deviceName);
        }

        // A language header the caller already set wins; the context language only fills in a
        // missing one.
        if (request.getHeader(HeaderConstants.LANGUAGE) == null && StringUtils.hasText(SecurityContext.getLanguage())) {
            request.addHeader(HeaderConstants.LANGUAGE, SecurityContext.getLanguage());
        }

        // 若方法上有@NoLocalToken注解，不需要token
        if (method.getMethod().getAnnotation(NoLocalToken.class) != null){
            return;
        }

        // 获取被ForestToken注解标记的参数
        Parameter[] parameters = method.getMethod().getParameters();
        // Only the first ForestToken parameter holding a String is used. A null or non-String
        // argument there falls through to the user's token.
        for (int i = 0; i < parameters.length; i++) {
            if (parameters[i].isAnnotationPresent(ForestToken.class)){
                if (args[i] instanceof String) {
                    request.addHeader(HeaderConstants.TOKEN, (String) args[i]);
                    return;
                }
            }
        }

        // Without a token argument, the current user's token is required; having no user aborts
        // the request with a not-logged-in error.
        Up3dUser user = up3dService.getUp3dUser();
        if (user == null) {
            throw GlobalException.except(StateCode.UP3D_NOT_LOGIN);
        }

        request.addHeader(HeaderConstants.TOKEN, user.getToken());
    }

    @Override
    public void onSuccess(R<?> data, ForestRequest request, ForestResponse response) {
        // 响应类型为流时不处理
        if (response.getContentType().isStream()){
            return;
        }

        int code = data.getCode();
        switch (code) {
            // 通行证失效 ~ 主动退出登录
            case 505:
            // Codes 505, 509 and 510 remove all stored users and switch backup on for every order,
            // then throw the same code back to the caller.
            case 509:
            case 510:
                up3dUserService.removeAllUser();

                // 手动设置备份开关
                orderService.setAllOrderBackupOn();

                throw GlobalException.except(code, "up3d通行证失效");
            // 远端服务器没有查询到符合的数据 ~ 直接 setData 为null 返回
            case 3044:
                // 数据处理
                data.setData(null);
                // Replacing the result makes the caller receive the R with null data instead of an
                // exception.
                response.setResult(data);
                return;

            // code为200：直接返回
            case 200:
                return;
            // 其他值：返回该错误码，以及错误信息
            default:
                log.error("请求远端服务器返回值不是200, url: {}, code: {}, msg: {}", request.getUrl(), code, data.getMsg());
                throw GlobalException.except(code, data.getMsg());
        }
    }

    @Override
    public void onError(ForestRuntimeException ex, ForestRequest request, ForestResponse response) {
        // A timeout is detected through the cause and checked first. ForestNetworkException then
        // covers HTTP status failures. Anything else, including a null ex, is reported as a
        // connection error.
        if (ex != null && ex.getCause() instanceof SocketTimeoutException) {
            log.error("连接远程服务器超时, url: {}", request.getUrl());
            throw GlobalException.except(StateCode.CONNECT_REMOTE_SERVER_TIMEOUT);
        } else if (ex instanceof ForestNetworkException) {
            log.error("请求远程服务器状态码异常, url: {}, http code: {}, e: ", request.getUrl(), response.getStatusCode(), ex);
            throw GlobalException.except(StateCode.SERVER_RETURN_FAILED);
        } else {
            log.error("请求远程服务器失败, url: {}, e: ", request.getUrl(), ex);
            throw GlobalException.except(StateCode.SERVER_CONNECT_ERROR);
        }
    }
}
