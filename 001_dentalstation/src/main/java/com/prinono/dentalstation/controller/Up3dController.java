/*
 * Forwards up3d account, session, permission and login-device requests to Up3dService under /up3d,
 * wrapping each service result, or nothing, with R.success. Each handler passes on at most its
 * body, one field of it, or one request parameter. NoRequireLogin and OnlyLocalAccess are declared
 * on the class, so whatever they enforce covers every handler here, including any added later.
 */
package com.prinono.dentalstation.controller;

import com.prinono.dentalstation.entity.dto.Up3dLoginDeviceDto;
import com.prinono.dentalstation.entity.entity.mongo.up3d.Up3dUser;
import com.prinono.dentalstation.entity.request.Up3dCreateCompanyReq;
import com.prinono.dentalstation.entity.request.Up3dLoginReq;
import com.prinono.dentalstation.entity.request.Up3dRegisterReq;
import com.prinono.dentalstation.entity.request.Up3dTokenReq;
import com.prinono.dentalstation.entity.request.UpdateAccountReq;
import com.prinono.dentalstation.entity.request.UpdateCompanyNameReq;
import com.prinono.dentalstation.entity.request.UpdateUp3dPasswordReq;
import com.prinono.dentalstation.entity.request.VerifyCodeReq;
import com.prinono.dentalstation.entity.response.TokenExpireRes;
import com.prinono.dentalstation.entity.response.Up3dCustomerItemRes;
import com.prinono.dentalstation.frame.annotation.NoRequireLogin;
import com.prinono.dentalstation.frame.annotation.OnlyLocalAccess;
import com.prinono.dentalstation.frame.model.R;
import com.prinono.dentalstation.service.Up3dService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/up3d")
@NoRequireLogin
@OnlyLocalAccess
public class Up3dController {

    @Autowired
    private Up3dService up3dService;

    /**
     * 获取up3d用户信息
     */
    @GetMapping("/up3dUserInfo")
    public R<Up3dUser> up3dUserInfo() {
        // A GET route that delegates to getAndUpdateUp3dUser; nothing is read from the request.
        return R.success(up3dService.getAndUpdateUp3dUser());
    }

    /**
     * 发送验证码
     */
    @PostMapping("/sendVerifyCode")
    public R<Void> sendVerifyCode(@RequestBody VerifyCodeReq verifyCodeReq) {
        // No data is returned, so a refused or failed send can reach the caller only as the
        // service call ending abnormally.
        up3dService.sendVerifyCode(verifyCodeReq);
        return R.success();
    }

    /**
     * 登录
     */
    @PostMapping("/login")
    public R<Up3dUser> login(@RequestBody Up3dLoginReq loginReq) {
        return R.success(up3dService.login(loginReq));
    }

    /**
     * 根据token获取用户信息
     */
    @PostMapping("/getUp3dUserByToken")
    public R<Up3dUser> getUp3dUserByToken(@RequestBody Up3dTokenReq reqS) {
        // Only the up3dToken field of the body is passed on. @RequestBody makes the body itself
        // required, but a body without that field hands the service null.
        return R.success(up3dService.getUp3dUserByToken(reqS.getUp3dToken()));
    }

    /**
     * 退出登录
     */
    @PostMapping("/logout")
    public R<Void> logout() {
        // The handler takes no argument, so the service alone decides which session to end.
        up3dService.logout();
        return R.success();
    }

    /**
     * 注册
     */
    @PostMapping("/register")
    public R<Void> register(@RequestBody Up3dRegisterReq registerReq) {
        up3dService.register(registerReq);
        return R.success();
    }

    /**
     * 密码更改
     */
    @PostMapping("/updatePassword")
    public R<Void> updatePassword(@RequestBody UpdateUp3dPasswordReq passwordReq) {
        up3dService.updatePassword(passwordReq);
        return R.success();
    }

    /**
     * 创建公司
     */
    @PostMapping("/createCompany")
    public R<Void> createCompany(@RequestBody Up3dCreateCompanyReq createCompanyReq) {
        up3dService.createCompany(createCompanyReq);
        return R.success();
    }

    /**
     * 更新手机号
     */
    @PostMapping("/updateAccountPhone")
    public R<Void> updateAccountPhone(@RequestBody UpdateAccountReq updateAccountReq) {
        // Phone and email updates bind the same UpdateAccountReq type but call different service
        // methods, updatePhone and updateEmail.
        up3dService.updatePhone(updateAccountReq);
        return R.success();
    }

    /**
     * 更新邮箱
     */
    @PostMapping("/updateAccountEmail")
    public R<Void> updateAccountEmail(@RequestBody UpdateAccountReq updateAccountReq) {
        up3dService.updateEmail(updateAccountReq);
        return R.success();
    }

    /**
     * 更新企业名称
     */
    @PostMapping("/updateCompanyName")
    public R<Void> updateCompanyName(@RequestBody UpdateCompanyNameReq updateCompanyNameReq) {
        up3dService.updateCompanyName(updateCompanyNameReq);
        return R.success();
    }


    /**
     * 获取客户列表
     */
    @GetMapping("/customerList")
    public R<List<Up3dCustomerItemRes>> customerList() {
        return R.success(up3dService.customerList());
    }

    /**
     * 判断AI牙冠权限
     */
    @GetMapping("/aiCrownAuth")
    public R<Boolean> aiCrownAuth() {
        // A false permission is still returned inside R.success, so callers must read the Boolean
        // data rather than treat success as granted. The same holds for the other three permission
        // routes.
        return R.success(up3dService.judgeAiCrownAuth());
    }

    /**
     * 判断自动CAM权限
     */
    @GetMapping("/autoCamAuth")
    public R<Boolean> autoCamAuth() {
        return R.success(up3dService.judgeAutoCamAuth());
    }

    /**
     * 基台用户权限
     */
    @GetMapping("/genBaseAuth")
    public R<Boolean> genBaseAuth() {
        return R.success(up3dService.judgeGenBaseAuth());
    }


    /**
     * 牙齿寻根权限
     */
    @GetMapping("/teethFindAuth")
    public R<Boolean> teethFindAuth() {
        return R.success(up3dService.judgeTeethFindAuth());
    }

    /**
     * 获取令牌过期时间
     */
    @GetMapping("/tokenExpire")
    public R<TokenExpireRes> getTokenExpire() {
        // Nothing is taken from the request; the service alone fills TokenExpireRes.
        return R.success(up3dService.getTokenExpire());
    }

    /**
     * 获取登录设备
     */
    @GetMapping("/getLoginDevices")
    public R<List<Up3dLoginDeviceDto>> getLoginDevices() {
        return R.success(up3dService.getLoginDevices());
    }

    /**
     * 移除登录设备
     */
    @GetMapping("/removeLoginDevice")
    public R<Boolean> removeLoginDevice(@RequestParam Long id) {
        // Removal runs on a GET route. id is required and bound as a Long, so Spring rejects a
        // missing or non-numeric id before the service runs.
        return R.success(up3dService.removeLoginDevice(id));
    }



}
