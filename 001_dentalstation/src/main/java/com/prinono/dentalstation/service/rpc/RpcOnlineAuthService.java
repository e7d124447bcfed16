/*
 * Declares a Forest HTTP client for product authorization: usage checks, product function lookup,
 * trial application, exchange by code or serial number, device lists, activation of standard
 * functions, and device authorization status and apply. Two endpoints are each declared twice as
 * overloads. One overload uses the shared request path. The other is marked @NoLocalToken and
 * takes the token as an explicit header argument.
 */
package com.prinono.dentalstation.service.rpc;

import com.dtflys.forest.annotation.Address;
import com.dtflys.forest.annotation.BaseRequest;
import com.dtflys.forest.annotation.Get;
import com.dtflys.forest.annotation.Header;
import com.dtflys.forest.annotation.JSONBody;
import com.dtflys.forest.annotation.Post;
import com.prinono.dentalstation.entity.dto.DeviceDto;
import com.prinono.dentalstation.entity.request.DeviceActiveInstallerReq;
import com.prinono.dentalstation.entity.request.DeviceApplyReq;
import com.prinono.dentalstation.entity.request.DeviceAuthInfoReq;
import com.prinono.dentalstation.entity.request.ExchangeFunctionBySnReq;
import com.prinono.dentalstation.entity.request.KeyAuthReq;
import com.prinono.dentalstation.entity.response.DeviceAuthInfoRes;
import com.prinono.dentalstation.entity.response.InstallerActiveResp;
import com.prinono.dentalstation.frame.forest.ForestGlobalInterceptor;
import com.prinono.dentalstation.frame.forest.NoLocalToken;
import com.prinono.dentalstation.frame.forest.Up3dAddressSource;
import com.prinono.dentalstation.frame.model.R;

import java.util.List;
import java.util.Map;

@BaseRequest(interceptor = ForestGlobalInterceptor.class)
@Address(source = Up3dAddressSource.class)
public interface RpcOnlineAuthService {
    /**
     * Posts a free-form key-value map as JSON, so the keys the server expects are not fixed by
     * this signature.
     */
    @Post("/companySaas/up3dProductUse/up3dProductUse")
    R<String> checkAuth(@JSONBody Map<String, Object> vo);

    /**
     * Targets the same endpoint as the overload above, but the caller passes the token header
     * directly. It is marked deprecated in favour of the single-argument form.
     */
    @Deprecated
    @NoLocalToken
    @Post("/companySaas/up3dProductUse/up3dProductUse")
    R<String> checkAuth(@Header("token") String token, @JSONBody Map<String, Object> vo);


    /**
     * Returns the function configuration as a raw string. The overload below targets the same URL
     * with an explicit token header, and per its note the call fails authentication if no token is
     * sent.
     */
    @Post("/companySaas/companyUp3dProductFunction/getCompanyUp3dProductFunctionJson")
    R<String> getProductFunctions(@JSONBody Map<String, Integer> vo);


    /**
     * 注意，没有token，接口鉴权会报错
     */
    @NoLocalToken
    @Post("/companySaas/companyUp3dProductFunction/getCompanyUp3dProductFunctionJson")
    R<String> getProductFunctions(@Header("token") String token, @JSONBody Map<String, Integer> vo);


    /**
     * Posts the trial request as a map body and gets a string back.
     */
    @Post("/companySaas/up3dProductUse/applyForTrial")
    R<String> applyTrial(@JSONBody Map<String, Object> vo);



    /** 兑换授权码**/
    @Post("/house/auth/exchangeFunction")
    R<Boolean> exchangeFunction(@JSONBody KeyAuthReq req);

    /**
     * 序列号兑换对应功能
     */
    @Post("/open/api/device/permission/exchangeFunctionBySn")
    R<Boolean> exchangeFunctionBySn(@JSONBody ExchangeFunctionBySnReq req);


    /**
     * Sends no parameters or body, so nothing in this call narrows the device list returned.
     */
    @Get("/softOauth/business/device/getDeviceList")
    R<List<DeviceDto>> getDeviceList();


    /**
     * 请求标配的功能
     * @param req
     * @return
     */
    @Post("/open/api/device/permission/deviceActiveAndFunction")
    R<List<InstallerActiveResp>> deviceActiveAndFunction(@JSONBody DeviceActiveInstallerReq req);



    /** 查询设备授权状态 **/
    @NoLocalToken
    @Post("/softOauth/soft/oauth/status")
    R<DeviceAuthInfoRes> deviceOauthStatus(@JSONBody DeviceAuthInfoReq req);


    /** 申请设备授权 **/
    @NoLocalToken
    @Post("/softOauth/soft/oauth/apply")
    R<String> applyDevice(@JSONBody DeviceApplyReq req);



}
