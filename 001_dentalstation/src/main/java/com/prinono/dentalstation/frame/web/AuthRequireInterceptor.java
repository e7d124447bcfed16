/*
 * Gates each controller handler using annotations and the token and staff held in SecurityContext,
 * which TokenSetterInterceptor fills. OnlyLocalAccess on the method or class admits local callers
 * at once and rejects remote ones. Any other handler is marked as needing auth. NoRequireLogin
 * clears that mark and admits the request, and every remaining handler needs a non-blank token and
 * a resolved staff model. Rejections are thrown as GlobalException carrying a StateCode rather
 * than returned as false.
 */
package com.prinono.dentalstation.frame.web;

import com.prinono.dentalstation.frame.annotation.NoRequireLogin;
import com.prinono.dentalstation.frame.annotation.OnlyLocalAccess;
import com.prinono.dentalstation.frame.model.GlobalException;
import com.prinono.dentalstation.frame.model.SecurityContext;
import com.prinono.dentalstation.frame.model.StaffModel;
import com.prinono.dentalstation.frame.model.StateCode;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;

import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.AsyncHandlerInterceptor;

@Slf4j
@Component
public class AuthRequireInterceptor implements AsyncHandlerInterceptor {

    @Override
    public boolean preHandle(@NonNull HttpServletRequest request, @NonNull HttpServletResponse response, @Nullable Object handler) {
        // Handlers other than controller methods, such as static resource handlers, skip every
        // check and pass.
        if (handler instanceof HandlerMethod handlerMethod) {
            if(handlerMethod.getMethodAnnotation(OnlyLocalAccess.class) != null || handlerMethod.getBeanType().getAnnotation(OnlyLocalAccess.class) != null) {
                // Local-only endpoints return before setAuthRequire, so no token is demanded and
                // the auth flag is left untouched.
                if (SecurityContext.isRemoteAccess()) {
                    throw GlobalException.except(StateCode.ONLY_LOCAL_ACCESS);
                } else {
                    return true;
                }
            }
            SecurityContext.setAuthRequire(true);

            if (handlerMethod.getMethodAnnotation(NoRequireLogin.class) != null || handlerMethod.getBeanType().getAnnotation(NoRequireLogin.class) != null) {
                SecurityContext.setAuthRequire(false);
                return true;
            }

            // The token is checked before the staff: a token sent without a matching staff record
            // yields TOKEN_STAFF_NOT_FOUND rather than NO_TOKEN.
            if (!StringUtils.hasText(SecurityContext.getToken())) {
                throw GlobalException.except(StateCode.NO_TOKEN);
            }

            StaffModel staffModel = SecurityContext.getStaff();
            if (staffModel == null) {
                throw GlobalException.except(StateCode.TOKEN_STAFF_NOT_FOUND);
            }
        }
        return true;
    }
}
