/*
 * Fills SecurityContext for controller requests with the request itself, the Accept-Language
 * header when it is non-blank, and, when a token header is sent, the token and a staff model
 * parsed from it by JwtUtil. The staff model is stored only when its id matches a staff record,
 * whose job number and name are copied in. Otherwise staff stays unset, which
 * AuthRequireInterceptor rejects.
 */
package com.prinono.dentalstation.frame.web;

import com.prinono.dentalstation.entity.entity.mongo.Staff;
import com.prinono.dentalstation.frame.model.SecurityContext;
import com.prinono.dentalstation.frame.model.StaffModel;
import com.prinono.dentalstation.service.StaffService;
import com.prinono.dentalstation.util.JwtUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.AsyncHandlerInterceptor;

@Component
public class TokenSetterInterceptor implements AsyncHandlerInterceptor {

    @Autowired
    private StaffService staffService;
    @Autowired
    private HttpServletRequest httpServletRequest;

    @Override
    public boolean preHandle(@NonNull HttpServletRequest request, @NonNull HttpServletResponse response, @Nullable Object handler) throws Exception {
        if (!(handler instanceof HandlerMethod)) {
            return true;
        }

        // Stores the injected request, a Spring proxy that resolves to the current request, rather
        // than the method parameter.
        SecurityContext.setRequest(httpServletRequest);

        String language = request.getHeader("Accept-Language");
        if (StringUtils.hasText(language)) {
            SecurityContext.setLanguage(language);
        }

        String token = request.getHeader("token");
        if (!StringUtils.hasText(token)) {
            // A missing token is not an error here; AuthRequireInterceptor decides whether the
            // handler needs one.
            return true;
        }

        SecurityContext.setToken(token);

        StaffModel staffModel = JwtUtil.parseToken(token);

        Staff staff = staffService.getById(staffModel.getId());
        if (staff != null) {
            staffModel.setJobNumber(staff.getJobNumber());
            staffModel.setStaffName(staff.getStaffName());
            SecurityContext.setStaff(staffModel);
        }

        return true;
    }
}
