/*
 * Declares a Forest HTTP client for accounts and authentication: verification codes, login, token
 * refresh, logout, registration, password and company updates, user info, storage credentials, and
 * login device management. Calls made before a session exists are marked @NoLocalToken; these are
 * code sending, login, refresh, registration and password reset. The Aliyun OSS STS requests carry
 * the same marker. login and refreshToken share one endpoint and differ only in body and response
 * type.
 */
package com.prinono.dentalstation.service.rpc;

import com.dtflys.forest.annotation.Address;
import com.dtflys.forest.annotation.BaseRequest;
import com.dtflys.forest.annotation.Get;
import com.dtflys.forest.annotation.JSONBody;
import com.dtflys.forest.annotation.Post;
import com.dtflys.forest.annotation.Var;
import com.prinono.dentalstation.entity.dto.Up3dLoginDeviceDto;
import com.prinono.dentalstation.entity.dto.Up3dUserContactDto;
import com.prinono.dentalstation.entity.request.RefreshTokenReq;
import com.prinono.dentalstation.entity.request.UpdateCompanyNameReq;
import com.prinono.dentalstation.entity.response.LoginTokenRes;
import com.prinono.dentalstation.entity.response.Up3dBaserUserRes;
import com.prinono.dentalstation.frame.ali.TempSignature;
import com.prinono.dentalstation.frame.ali.TempSignatureRegion;
import com.prinono.dentalstation.frame.annotation.ForestToken;
import com.prinono.dentalstation.frame.forest.ForestGlobalInterceptor;
import com.prinono.dentalstation.frame.forest.NoLocalToken;
import com.prinono.dentalstation.frame.forest.Up3dAddressSource;
import com.prinono.dentalstation.frame.minio.MinioSts;
import com.prinono.dentalstation.frame.model.R;

import java.util.List;
import java.util.Map;

@BaseRequest(interceptor = ForestGlobalInterceptor.class)
@Address(source = Up3dAddressSource.class)
public interface RpcUp3dService {

    /**
     * 发送手机验证码
     * @param params
     * @return R<string>
     */
    @NoLocalToken
    @Post("/account/account/VerificationCode/sendPhoneVerificationCodeV2")
    R<String> sendPhoneCode(@JSONBody Map<String, Object> params);

    /**
     * 发送邮箱验证码
     */
    @NoLocalToken
    @Get("/account/account/VerificationCode/sendEmailSms/{email}")
    R<String> sendEmailCode(@Var("email") String email);



    /**
     * Posts credentials as a free-form map. The token response comes back as a raw string, while
     * refreshToken maps the same URL's reply to LoginTokenRes.
     */
    @NoLocalToken
    @Post("/auth/auth/v3/token")
    R<String> login(@JSONBody Map<String, Object> params);


    /**
     * Uses the same URL as login; the typed RefreshTokenReq body and LoginTokenRes response set
     * the two apart.
     */
    @NoLocalToken
    @Post("/auth/auth/v3/token")
    R<LoginTokenRes> refreshToken(@JSONBody RefreshTokenReq params);


    @Post("/auth/auth/v3/logout")
    R<String> logout();


    @NoLocalToken
    @Post("/auth/auth/v3/register")
    R<String> register(@JSONBody Map<String, Object> params);


    @Post("/house/account/updateAccountAndCompany")
    R<String> updateAccount(@JSONBody Map<String, Object> params);

    @NoLocalToken
    @Post("/auth/auth/updatePasswordByVerificationCode")
    R<String> updatePassword(@JSONBody Map<String, Object> params);

    /**
     * Returns company info as a raw string rather than a typed object.
     */
    @Get("/house/account/getCompany")
    R<String> getCompanyInfo();


    @Get("/account/user/getMyBaseUser")
    R<Up3dBaserUserRes> getMyBaseUserInfo();


    @Get("/account/user/getMyBaseUser")
    R<Up3dBaserUserRes> getMyBaseUserInfoByToken(@ForestToken String token);




    @Post("/house/account/addCompany")
    R<String> createCompany(@JSONBody Map<String, Object> params);

    /** 修改公司名称 **/
    @Post("/house/account/updateCompanyName")
    R<String> updateCompanyName(@JSONBody UpdateCompanyNameReq req);


    /**
     * Sends customer paging parameters in a free-form map and returns the page as a raw string for
     * the caller to parse.
     */
    @Post("/companySaas/saasCustomerManagement/customerPage")
    R<String> customerPage(@JSONBody Map<String, Object> params);


    /** 阿里存储 **/

    /**
     * 阿里云获取私有的存储的sts
     */
    @NoLocalToken
    @Get("/third/aliyun/oss/tempSts/private?expireTime=3600")
    R<TempSignature> aliossPrivateSts();

    /**
     * Each OSS STS call fixes expireTime=3600 in the URL. This call and aliossPublicAccSts differ
     * from their plain counterparts only in path.
     */
    @NoLocalToken
    @Get("/third/aliyun/oss/tempSts/privateAcc?expireTime=3600")
    R<TempSignature> aliossPrivateAccSts();

    /**
     * 阿里云获取公共的存储的sts
     */
    @NoLocalToken
    @Get("/third/aliyun/oss/tempSts?expireTime=3600")
    R<TempSignature> aliossPublicSts();

    @NoLocalToken
    @Get("/third/aliyun/oss/tempSts/publicAcc?expireTime=3600")
    R<TempSignature> aliossPublicAccSts();


    /**
     * 获取阿里云临时区域 sts
     */
    @Get("/open/aiCrown/tempSts?expireTime=3600")
    R<TempSignatureRegion> aliossOpenTempStsAutoRegion();


    @Get("/third/minio/privateSts")
    R<MinioSts> minioPrivateSts();


    // 查询用户联系方式
    @Get("/house/account/userContact/{userId}")
    R<Up3dUserContactDto> getUserContact(@Var("userId") Long userId);


    @Get("/auth/auth/getLoginDevices")
    R<List<Up3dLoginDeviceDto>> getLoginDevices();

    /**
     * Fills {id} in the query string from the Long argument and returns a Boolean.
     */
    @Get("/auth/auth/removeLoginDevice?id={id}")
    R<Boolean> removeLoginDevice(@Var("id") Long id);

}
