/*
 * Declares the Up3d account operations. These include network checks with optional timeouts, token
 * expiry and refresh, offline mode, verification codes, login and logout, registration, and
 * password, phone, email and company updates. They also include customer and device lists and
 * feature permission checks. Several user getters differ in how much they update or check, but
 * only their signatures are fixed here.
 */
package com.prinono.dentalstation.service;

import com.prinono.dentalstation.entity.dto.TokenExpireDto;
import com.prinono.dentalstation.entity.dto.Up3dLoginDeviceDto;
import com.prinono.dentalstation.entity.dto.Up3dUserContactDto;
import com.prinono.dentalstation.entity.entity.mongo.up3d.Up3dUser;
import com.prinono.dentalstation.entity.request.Up3dCreateCompanyReq;
import com.prinono.dentalstation.entity.request.Up3dLoginReq;
import com.prinono.dentalstation.entity.request.Up3dRegisterReq;
import com.prinono.dentalstation.entity.request.UpdateAccountReq;
import com.prinono.dentalstation.entity.request.UpdateCompanyNameReq;
import com.prinono.dentalstation.entity.request.UpdateUp3dPasswordReq;
import com.prinono.dentalstation.entity.request.VerifyCodeReq;
import com.prinono.dentalstation.entity.response.TokenExpireRes;
import com.prinono.dentalstation.entity.response.Up3dCustomerItemRes;

import java.util.List;

/**
 * Up3d service
 *
 */
public interface Up3dService {

    /**
     * up3d网络检测
     */
    boolean hasNet();

    /**
     * up3d网络检测
     */
    boolean hasNet(int timeout);

    /**
     * 网络警告检测
     */
    void netCheck();

    /**
     * 网络警告检测
     *
     * @param timeout 检测失败才会超时，不会影响正常流程
     */
    void netCheck(int timeout);

    /**
     * up3d剩余时间检测
     */
    TokenExpireRes getTokenExpire();

    /**
     * 得到验证码
     */
    void sendVerifyCode(VerifyCodeReq req);

    /**
     * login
     */
    Up3dUser login(Up3dLoginReq req);

    /**
     * 获取基础的本地的up3d用户信息，不进行任何异步处理
     */
    Up3dUser getUp3dUser();

    /**
     * 获取并且更新 up3d用户信息
     */
    Up3dUser getAndUpdateUp3dUser();

    /**
     * 获取并且检测valid并且更新 up3d用户信息
     */
    Up3dUser getAndCheckUp3dUser();


    /**
     * 刷新离线模式的过期时间
     */
    void refreshOfflineMode();

    /**
     * 刷新Token
     */
    void refreshToken();

    /**
     * 退出登录
     */
    void logout();

    /**
     * 注册
     */
    void register(Up3dRegisterReq req);

    /**
     * update 更新密码
     */
    void updatePassword(UpdateUp3dPasswordReq req);

    /**
     * 创建公司
     */
    void createCompany(Up3dCreateCompanyReq req);

    /**
     * update 修改绑定手机
     */
    void updatePhone(UpdateAccountReq req);

    /**
     * update 修改绑定邮箱
     */
    void updateEmail(UpdateAccountReq req);

    /**
     * update 修改企业名称
     */
    void updateCompanyName(UpdateCompanyNameReq req);

    /**
     * 获得客户列表
     */
    List<Up3dCustomerItemRes> customerList();

    /**
     * 判断AI补牙冠的权限
     */
    boolean judgeAiCrownAuth();

    /**
     * 判断智能Cam的权限
     */
    boolean judgeAutoCamAuth();

    /**
     * 判断三模型基底厚度设置的权限
     */
    boolean judgeGenBaseAuth();

    /**
     * 判断三模型智能识别边缘线的权限
     */
    boolean judgeTeethFindAuth();

    /**
     * 获取updental用户基础信息，主要用于上传模型的指令数据的回传接口，存在就会根据软件参考返回回去
     */
    Up3dUserContactDto getUp3dUserContact(Long targetUserId);

    /**
     * 获取当前登录用户设备列表
     */
    List<Up3dLoginDeviceDto> getLoginDevices();

    /**
     * 下线指定设备
     */
    Boolean removeLoginDevice(Long deviceId);

    /**
     * Takes the token explicitly, unlike getUp3dUser, which takes no argument.
     */
    Up3dUser getUp3dUserByToken(String token);

    /**
     * Returns a TokenExpireDto parsed from a given token, whereas getTokenExpire takes no token
     * and returns a TokenExpireRes.
     */
    TokenExpireDto parseTokenExpire(String token);

    /**
     * Boolean counterpart to refreshOfflineMode.
     */
    boolean isOfflineMode();

}
