/*
 * Returns online authorization data for the CAM and DentureCAD products through OnlineAuthService.
 * The two cache endpoints skip login through @NoRequireLogin but turn away remote callers
 * themselves, then run up3dService.getAndCheckUp3dUser() before they read the cache for their
 * product. The token endpoint keeps the normal login requirement and forwards the caller's token
 * for UP_CAM only.
 */
package com.prinono.dentalstation.controller;

import com.prinono.dentalstation.entity.dto.OnlineAuthDto;
import com.prinono.dentalstation.entity.enums.OnlineAuthProduct;
import com.prinono.dentalstation.entity.request.CamAuthReq;
import com.prinono.dentalstation.frame.annotation.NoRequireLogin;
import com.prinono.dentalstation.frame.model.GlobalException;
import com.prinono.dentalstation.frame.model.R;
import com.prinono.dentalstation.frame.model.SecurityContext;
import com.prinono.dentalstation.frame.model.StateCode;
import com.prinono.dentalstation.service.OnlineAuthService;
import com.prinono.dentalstation.service.Up3dService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 在线鉴权服务
 */
@RestController
@RequestMapping("/onlineAuth")
public class OnlineAuthController {

    @Autowired
    private OnlineAuthService onlineAuthService;

    @Autowired
    private Up3dService up3dService;

    /**
     * 获取CAM在线鉴权缓存（仅限本地访问）
     */
    @NoRequireLogin
    @GetMapping("/getCamAuthCache")
    public R<OnlineAuthDto> getOnlineAuthCache() {
        // With the login step lifted by @NoRequireLogin, this explicit SecurityContext check is
        // what limits the endpoint to local callers, and it throws before any service is touched.
        if (SecurityContext.isRemoteAccess()) {
            throw GlobalException.except(StateCode.ONLY_LOCAL_ACCESS);
        }
        // The returned user is discarded; the call runs before the cache lookup, so an exception
        // from it ends the request before any cached data is read.
        up3dService.getAndCheckUp3dUser();
        return R.success(onlineAuthService.getOnlineAuthCache(OnlineAuthProduct.UP_CAM));
    }

    /**
     * 获取DentureCAD在线鉴权缓存（仅限本地访问）
     */
    @NoRequireLogin
    @GetMapping("/getDentureCADAuthCache")
    public R<OnlineAuthDto> getDentureCADAuthCache(){
        if (SecurityContext.isRemoteAccess()) {
            throw GlobalException.except(StateCode.ONLY_LOCAL_ACCESS);
        }
        // Same sequence as the CAM endpoint, but the cache is read for DENTURE_CAD.
        up3dService.getAndCheckUp3dUser();
        return R.success(onlineAuthService.getOnlineAuthCache(OnlineAuthProduct.DENTURE_CAD));
    }

    /**
     * CAM在线鉴权
     */
    @PostMapping("/getCamAuth")
    public R<OnlineAuthDto> camAuth(@RequestBody CamAuthReq req) {
        // No remote-access check is made here; the token from the body goes to getOnlineAuth
        // unchanged, for UP_CAM.
        return R.success(onlineAuthService.getOnlineAuth(OnlineAuthProduct.UP_CAM, req.getToken()));
    }

}
