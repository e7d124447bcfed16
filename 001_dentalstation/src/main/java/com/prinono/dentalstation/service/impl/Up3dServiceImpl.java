/*
 * Talks to the Up3d cloud account service for the single locally stored user: login, registration,
 * verification codes, account and company edits, customer and device lists, and feature permission
 * checks. Most remote calls first probe the cloud host and fail fast with INTERNET_INVALID. The
 * user and token are kept in storage through Up3dUserService, and token lifetime is read straight
 * from the token payload. refreshLock keeps refreshToken and the waitRefreshToken path in
 * getAndCheckUp3dUser from refreshing at the same time, and offlineMode records whether the stored
 * login may be used without a connection.
 */
package com.prinono.dentalstation.service.impl;

import cn.hutool.http.HttpResponse;
import cn.hutool.http.HttpUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dtflys.forest.http.ForestAddress;
import com.prinono.dentalstation.entity.dto.OnlineAuthDto;
import com.prinono.dentalstation.entity.dto.TokenExpireDto;
import com.prinono.dentalstation.entity.dto.Up3dLoginDeviceDto;
import com.prinono.dentalstation.entity.dto.Up3dUserContactDto;
import com.prinono.dentalstation.entity.entity.mongo.up3d.Up3dUser;
import com.prinono.dentalstation.entity.enums.OnlineAuthFunction;
import com.prinono.dentalstation.entity.enums.OnlineAuthProduct;
import com.prinono.dentalstation.entity.request.RefreshTokenReq;
import com.prinono.dentalstation.entity.request.Up3dCreateCompanyReq;
import com.prinono.dentalstation.entity.request.Up3dLoginReq;
import com.prinono.dentalstation.entity.request.Up3dRegisterReq;
import com.prinono.dentalstation.entity.request.UpdateAccountReq;
import com.prinono.dentalstation.entity.request.UpdateCompanyNameReq;
import com.prinono.dentalstation.entity.request.UpdateUp3dPasswordReq;
import com.prinono.dentalstation.entity.request.VerifyCodeReq;
import com.prinono.dentalstation.entity.response.LoginTokenRes;
import com.prinono.dentalstation.entity.response.TokenExpireRes;
import com.prinono.dentalstation.entity.response.Up3dBaserUserRes;
import com.prinono.dentalstation.entity.response.Up3dCustomerItemRes;
import com.prinono.dentalstation.frame.config.Up3dConfig;
import com.prinono.dentalstation.frame.forest.Up3dAddressSource;
import com.prinono.dentalstation.frame.model.GlobalException;
import com.prinono.dentalstation.frame.model.StateCode;
import com.prinono.dentalstation.repository.Up3dUserRepository;
import com.prinono.dentalstation.service.OnlineAuthService;
import com.prinono.dentalstation.service.OrderService;
import com.prinono.dentalstation.service.Up3dService;
import com.prinono.dentalstation.service.Up3dUserService;
import com.prinono.dentalstation.service.rpc.RpcUp3dService;
import com.prinono.dentalstation.util.DateUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Slf4j
@Service
public class Up3dServiceImpl implements Up3dService {

    /**
     * 网络检测默认超时(毫秒)
     */
    private static final int DEFAULT_NET_TIMEOUT = 1000 * 3;

    /**
     * 等待其他线程刷新token的最长时间(秒)
     */
    private static final int WAIT_TOKEN_REFRESH_SECONDS = 10;

    /**
     * 客户列表分页大小
     */
    private static final int CUSTOMER_PAGE_SIZE = 100;

    @Autowired
    private Up3dUserService up3dUserService;

    @Autowired
    private Up3dUserRepository up3dUserRepository;

    @Autowired
    private Up3dConfig up3dConfig;

    @Autowired
    private Up3dAddressSource up3dAddressSource;

    @Autowired
    private OnlineAuthService onlineAuthService;

    @Autowired
    private OrderService orderService;

    @Resource
    private RpcUp3dService rpcUp3dService;

    /**
     * token刷新锁，定时刷新与过期刷新共用
     */
    private final ReentrantLock refreshLock = new ReentrantLock();

    /**
     * Set by refreshOfflineMode: logged in, no network, and the token not yet expired.
     */
    private volatile boolean offlineMode = false;

    @Override
    public boolean hasNet() {
        return hasNet(DEFAULT_NET_TIMEOUT);
    }

    /**
     * Any HTTP answer from the cloud host counts as online; only a failed connection counts as
     * offline.
     */
    @Override
    public boolean hasNet(int timeout) {
        // try-with-resources closes the response right away, and its status is never read. Only an
        // exception from execute, such as a refused connection or a timeout after the given
        // milliseconds, leads to false.
        try (HttpResponse ignored = HttpUtil.createGet(netCheckUrl()).timeout(timeout).execute()) {
            return true;
        } catch (Exception e) {
            log.debug("up3d网络检测失败: {}", e.getMessage());
            return false;
        }
    }

    @Override
    public void netCheck() {
        netCheck(DEFAULT_NET_TIMEOUT);
    }

    @Override
    public void netCheck(int timeout) {
        if (!hasNet(timeout)) {
            throw GlobalException.except(StateCode.INTERNET_INVALID);
        }
    }

    @Override
    public TokenExpireRes getTokenExpire() {
        // With no stored user the call fails before any token parsing.
        Up3dUser user = getUp3dUser();
        if (user == null) {
            throw GlobalException.except(StateCode.UP3D_NOT_LOGIN);
        }
        TokenExpireDto expire = parseTokenExpire(user.getToken());
        // Only an unreadable token is reported as TOKEN_EXPIRED; a readable token is returned with
        // its iat and exp even when exp is already past.
        if (expire == null) {
            throw GlobalException.except(StateCode.TOKEN_EXPIRED);
        }
        TokenExpireRes res = new TokenExpireRes();
        res.setIat(expire.getIat());
        res.setExp(expire.getExp());
        return res;
    }

    /**
     * An account with "@" gets the code by email, any other by SMS.
     */
    @Override
    public void sendVerifyCode(VerifyCodeReq req) {
        netCheck();
        // A null account takes the SMS branch, and an account with @ anywhere in it takes the
        // email branch.
        if (req.getAccount() != null && req.getAccount().contains("@")) {
            rpcUp3dService.sendEmailCode(req.getAccount());
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("phone", req.getAccount());
        params.put("areaCode", req.getAreaCode());
        rpcUp3dService.sendPhoneCode(params);
    }

    @Override
    public Up3dUser login(Up3dLoginReq req) {
        netCheck();
        // grantType is put after the conversion, so it overrides any grantType the request itself
        // carried.
        JSONObject params = (JSONObject) JSON.toJSON(req);
        params.put("grantType", "password");
        String data = rpcUp3dService.login(params).getData();
        // An empty response body and a body without a token both end in TARGET_SERVER_ERROR.
        LoginTokenRes tokenRes = StringUtils.hasText(data) ? JSON.parseObject(data, LoginTokenRes.class) : null;
        if (tokenRes == null || !StringUtils.hasText(tokenRes.getToken())) {
            throw GlobalException.except(StateCode.TARGET_SERVER_ERROR);
        }
        // 本地还没有用户，用新token查询用户信息
        Up3dBaserUserRes baseUser = rpcUp3dService.getMyBaseUserInfoByToken(tokenRes.getToken()).getData();
        if (baseUser == null) {
            throw GlobalException.except(StateCode.TARGET_SERVER_ERROR);
        }
        // The user is built from the cloud data alone, not merged into a previously stored record.
        Up3dUser user = new Up3dUser();
        fillBaseUser(user, baseUser);
        user.setToken(tokenRes.getToken());
        user.setEnv(up3dConfig.getEnv());
        user.setIsDelete(false);
        up3dUserService.safeSave(user);
        // The result is read back from storage after safeSave, not the object built above.
        return getUp3dUser();
    }

    @Override
    public Up3dUser getUp3dUser() {
        return up3dUserService._getUser();
    }

    /**
     * Offline, the stored user is returned as it is.
     */
    @Override
    public Up3dUser getAndUpdateUp3dUser() {
        Up3dUser user = getUp3dUser();
        if (user == null || !hasNet()) {
            return user;
        }
        return updateUp3dUser(user);
    }

    @Override
    public Up3dUser getAndCheckUp3dUser() {
        Up3dUser user = getUp3dUser();
        if (user == null) {
            throw GlobalException.except(StateCode.UP3D_NOT_LOGIN);
        }
        // The network is probed once, and that result is used for both the refresh decision and
        // the final update.
        boolean net = hasNet();
        // With an expired token, online means refreshing or waiting for a refresh already running.
        // Offline, the code goes straight to the re-read, which fails with TOKEN_EXPIRED unless
        // the stored token was renewed in the meantime.
        if (isTokenExpired(user.getToken())) {
            if (net) {
                waitRefreshToken();
            }
            // Read again because a refresh writes the new token to storage by id, not into this
            // object.
            user = getUp3dUser();
            if (user == null) {
                throw GlobalException.except(StateCode.UP3D_NOT_LOGIN);
            }
            if (isTokenExpired(user.getToken())) {
                throw GlobalException.except(StateCode.TOKEN_EXPIRED);
            }
        }
        if (net) {
            // updateUp3dUser returns a fresh read, which is null if the stored user is gone by
            // then.
            user = updateUp3dUser(user);
            if (user == null) {
                throw GlobalException.except(StateCode.UP3D_NOT_LOGIN);
            }
        }
        return user;
    }

    /**
     * Offline mode lasts as long as the stored token is valid; it ends as soon as the network is
     * back or the token expires.
     */
    @Override
    public void refreshOfflineMode() {
        try {
            Up3dUser user = getUp3dUser();
            // Any online result, or no stored user, clears offline mode straight away.
            if (user == null || hasNet()) {
                offlineMode = false;
                return;
            }
            // Example: with no network and exp one hour ahead this sets true; with exp already
            // passed it sets false.
            offlineMode = !isTokenExpired(user.getToken());
        } catch (Exception e) {
            log.error("刷新离线模式失败: ", e);
            // A failure falls back to false instead of keeping an earlier true.
            offlineMode = false;
        }
    }

    /**
     * Trades the current token for a new one once half of its lifetime has passed; a refresh
     * already running elsewhere is not waited for.
     */
    @Override
    public void refreshToken() {
        // The early return happens before the try, so the finally below only unlocks a lock this
        // call actually holds.
        if (!refreshLock.tryLock()) {
            return;
        }
        try {
            Up3dUser user = getUp3dUser();
            if (user == null) {
                return;
            }
            TokenExpireDto expire = parseTokenExpire(user.getToken());
            // A token whose iat or exp cannot be read skips the half-life test and is refreshed
            // whenever the network is up.
            if (expire != null && expire.getExp() != null && expire.getIat() != null) {
                // Example: iat 1000 and exp 2000 give a lifetime of 1000. At now 1400, remain is
                // 600, which is above 500, so nothing happens; at now 1600, remain is 400 and the
                // token is refreshed. iat and exp must use the same unit as DateUtil.nowByStamp
                // for this test to hold.
                long remain = expire.getExp() - DateUtil.nowByStamp();
                if (remain > (expire.getExp() - expire.getIat()) / 2) {
                    return;
                }
            }
            // The network is probed only after the half-life test, so the common not-yet-due case
            // sends no HTTP request.
            if (!hasNet()) {
                return;
            }
            doRefreshToken(user);
        } catch (Exception e) {
            // Failures are logged and swallowed; the stored token stays as it was, and a later
            // call can try again.
            log.error("刷新up3d token失败: ", e);
        } finally {
            refreshLock.unlock();
        }
    }

    /**
     * The local user is removed even when the cloud logout fails, and every order is marked for
     * backup again, as on a lapsed pass in ForestGlobalInterceptor.
     */
    @Override
    public void logout() {
        Up3dUser user = getUp3dUser();
        // Offline, no remote logout is tried at all.
        if (user != null && hasNet()) {
            try {
                rpcUp3dService.logout();
            } catch (Exception e) {
                log.error("up3d远程退出登录失败: ", e);
            }
        }
        // Both steps run even when no user was stored.
        up3dUserService.removeAllUser();
        orderService.setAllOrderBackupOn();
    }

    @Override
    public void register(Up3dRegisterReq req) {
        netCheck();
        rpcUp3dService.register((JSONObject) JSON.toJSON(req));
    }

    @Override
    public void updatePassword(UpdateUp3dPasswordReq req) {
        netCheck();
        rpcUp3dService.updatePassword((JSONObject) JSON.toJSON(req));
    }

    @Override
    public void createCompany(Up3dCreateCompanyReq req) {
        netCheck();
        // This checks the network a second time after netCheck, and may refresh the token before
        // the company check.
        Up3dUser user = getAndCheckUp3dUser();
        // A stored companyNo stops the call before any remote request is made.
        if (StringUtils.hasText(user.getCompanyNo())) {
            throw GlobalException.except(StateCode.UP3D_COMPANY_EXISTS);
        }
        rpcUp3dService.createCompany((JSONObject) JSON.toJSON(req));
        // Reads the user back from the cloud, so the new companyNo is stored locally.
        updateUp3dUser(user);
    }

    @Override
    public void updatePhone(UpdateAccountReq req) {
        netCheck();
        Up3dUser user = getAndCheckUp3dUser();
        Map<String, Object> params = new HashMap<>();
        params.put("phone", req.getAccount());
        params.put("areaCode", req.getAreaCode());
        params.put("code", req.getCode());
        // If updateAccount throws, nothing local has changed yet.
        rpcUp3dService.updateAccount(params);
        // 用旧手机号登录的，本地账号一并改为新手机号
        if (Objects.equals(user.getAccount(), user.getPhone())) {
            // user was read before the remote change, so getPhone still holds the old number that
            // the account is compared with.
            up3dUserService.updateAccount(user.getId(), req.getAccount());
        }
        // Read again so that the object being refreshed carries the account just written.
        updateUp3dUser(getUp3dUser());
    }

    @Override
    public void updateEmail(UpdateAccountReq req) {
        netCheck();
        Up3dUser user = getAndCheckUp3dUser();
        Map<String, Object> params = new HashMap<>();
        params.put("email", req.getAccount());
        params.put("code", req.getCode());
        rpcUp3dService.updateAccount(params);
        // 用旧邮箱登录的，本地账号一并改为新邮箱
        if (Objects.equals(user.getAccount(), user.getEmail())) {
            // As for the phone, getEmail still holds the old address that the account is compared
            // with.
            up3dUserService.updateAccount(user.getId(), req.getAccount());
        }
        updateUp3dUser(getUp3dUser());
    }

    @Override
    public void updateCompanyName(UpdateCompanyNameReq req) {
        netCheck();
        // The result is unused; the call only enforces a valid login and may refresh the token.
        getAndCheckUp3dUser();
        rpcUp3dService.updateCompanyName(req);
    }

    /**
     * Reads every page of the cloud's customer list.
     */
    @Override
    public List<Up3dCustomerItemRes> customerList() {
        netCheck();
        List<Up3dCustomerItemRes> list = new ArrayList<>();
        // Pages are numbered from 1.
        int current = 1;
        while (true) {
            Map<String, Object> params = new HashMap<>();
            params.put("current", current);
            params.put("size", CUSTOMER_PAGE_SIZE);
            String data = rpcUp3dService.customerPage(params).getData();
            // An empty data string ends the loop and returns what was collected so far, without an
            // error.
            if (!StringUtils.hasText(data)) {
                break;
            }
            JSONObject page = JSON.parseObject(data);
            JSONArray records = page.getJSONArray("records");
            if (records == null || records.isEmpty()) {
                break;
            }
            list.addAll(records.toJavaList(Up3dCustomerItemRes.class));
            Long total = page.getLong("total");
            // Example: 250 customers in pages of 100 arrive as 100, 100 and 50, and the short
            // third page stops the loop. With exactly 200 and a total of 200, the second page
            // stops it because 200 >= 200, with no third request. Without a total, a third request
            // returns no records and the loop ends there instead.
            if (records.size() < CUSTOMER_PAGE_SIZE || (total != null && list.size() >= total)) {
                break;
            }
            current++;
        }
        return list;
    }

    @Override
    public boolean judgeAiCrownAuth() {
        return judgeAuth(OnlineAuthFunction.AI_CROWN);
    }

    @Override
    public boolean judgeAutoCamAuth() {
        return judgeAuth(OnlineAuthFunction.AUTO_CAM);
    }

    @Override
    public boolean judgeGenBaseAuth() {
        return judgeAuth(OnlineAuthFunction.AUTO_GEN_BASE);
    }

    @Override
    public boolean judgeTeethFindAuth() {
        return judgeAuth(OnlineAuthFunction.TEETH_FIND);
    }

    @Override
    public Up3dUserContactDto getUp3dUserContact(Long targetUserId) {
        netCheck();
        return rpcUp3dService.getUserContact(targetUserId).getData();
    }

    @Override
    public List<Up3dLoginDeviceDto> getLoginDevices() {
        netCheck();
        return rpcUp3dService.getLoginDevices().getData();
    }

    @Override
    public Boolean removeLoginDevice(Long deviceId) {
        netCheck();
        return rpcUp3dService.removeLoginDevice(deviceId).getData();
    }

    /**
     * The resolved user is not stored.
     */
    @Override
    public Up3dUser getUp3dUserByToken(String token) {
        // The cloud lookup uses the token passed in, not the stored user's token.
        netCheck();
        Up3dBaserUserRes baseUser = rpcUp3dService.getMyBaseUserInfoByToken(token).getData();
        if (baseUser == null) {
            throw GlobalException.except(StateCode.UP3D_NOT_LOGIN);
        }
        Up3dUser user = new Up3dUser();
        fillBaseUser(user, baseUser);
        user.setToken(token);
        user.setEnv(up3dConfig.getEnv());
        user.setIsDelete(false);
        return user;
    }

    /**
     * Reads iat/exp from the token's payload part; the signature is not checked. Null when the
     * token is not of that form.
     */
    @Override
    public TokenExpireDto parseTokenExpire(String token) {
        if (!StringUtils.hasText(token)) {
            return null;
        }
        // Only the second dot-separated segment is read: for a token of the form a.b.c it decodes
        // b, and a token with no dot returns null.
        String[] parts = token.split("\\.");
        if (parts.length < 2) {
            return null;
        }
        try {
            // Uses the URL-safe Base64 alphabet; a segment holding + or / makes the decoder throw,
            // which is caught below.
            String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
            // Fields missing from the JSON stay null in TokenExpireDto. isTokenExpired then treats
            // the token as expired, and refreshToken treats it as due.
            return JSON.parseObject(payload, TokenExpireDto.class);
        } catch (Exception e) {
            log.warn("解析up3d token失败: {}", e.getMessage());
            return null;
        }
    }

    @Override
    public boolean isOfflineMode() {
        return offlineMode;
    }

    /**
     * Reads the PLATFORM entry of the online-auth cache; expired functions are already dropped
     * there. Needs a valid login, as the cache endpoints of OnlineAuthController do.
     */
    private boolean judgeAuth(OnlineAuthFunction function) {
        // Called for its side effect: with no valid login it throws UP3D_NOT_LOGIN or
        // TOKEN_EXPIRED instead of returning false.
        getAndCheckUp3dUser();
        OnlineAuthDto auth = onlineAuthService.getOnlineAuthCache(OnlineAuthProduct.PLATFORM);
        if (auth == null || auth.getFunctionMap() == null) {
            return false;
        }
        // Only whether the function code is present as a key matters; the value under it is not
        // inspected.
        return auth.getFunctionMap().containsKey(function.code);
    }

    /**
     * A token without a readable exp counts as expired.
     */
    private boolean isTokenExpired(String token) {
        TokenExpireDto expire = parseTokenExpire(token);
        // Boundary: exp equal to now counts as expired.
        return expire == null || expire.getExp() == null || expire.getExp() <= DateUtil.nowByStamp();
    }

    /**
     * Waits for a refresh running in another thread, or refreshes itself.
     */
    private void waitRefreshToken() {
        boolean locked;
        try {
            // Blocks for as long as another thread holds the lock, up to the limit.
            locked = refreshLock.tryLock(WAIT_TOKEN_REFRESH_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before turning the interruption into the timeout error.
            Thread.currentThread().interrupt();
            throw GlobalException.except(StateCode.WAIT_TOKEN_REFRESH_TIMEOUT);
        }
        if (!locked) {
            throw GlobalException.except(StateCode.WAIT_TOKEN_REFRESH_TIMEOUT);
        }
        try {
            Up3dUser user = getUp3dUser();
            // Checked again under the lock: if the thread that held it already stored a fresh
            // token, no second refresh is sent.
            if (user == null || !isTokenExpired(user.getToken())) {
                return;
            }
            doRefreshToken(user);
        } catch (GlobalException e) {
            log.error("刷新up3d token失败: ", e);
        } finally {
            refreshLock.unlock();
        }
    }

    /**
     * Caller holds refreshLock.
     */
    private void doRefreshToken(Up3dUser user) {
        RefreshTokenReq req = new RefreshTokenReq();
        req.setGrantType("refresh_token");
        // 用当前token换取新token
        req.setRefreshToken(user.getToken());
        // Nothing is written when the response lacks a token, so the old token stays stored.
        LoginTokenRes res = rpcUp3dService.refreshToken(req).getData();
        if (res == null || !StringUtils.hasText(res.getToken())) {
            log.error("刷新up3d token失败，没有返回token");
            return;
        }
        // Only the token is updated by id. The passed user object still holds the old token, which
        // is why callers read the user again.
        up3dUserRepository.updateTokenById(user.getId(), res.getToken());
        log.info("up3d token已刷新, account: {}", user.getAccount());
    }

    /**
     * Copies the cloud's user info into the stored user. A failed call leaves the stored user
     * unchanged; a lapsed pass (505/509/510) has removed it, so the user is read again.
     */
    private Up3dUser updateUp3dUser(Up3dUser user) {
        if (user == null) {
            return null;
        }
        // Only GlobalException is caught; other runtime exceptions from the call propagate to the
        // caller.
        try {
            Up3dBaserUserRes baseUser = rpcUp3dService.getMyBaseUserInfo().getData();
            if (baseUser != null) {
                fillBaseUser(user, baseUser);
                // Writes the whole merged object back by id.
                up3dUserService.updateById(user);
            }
        } catch (GlobalException e) {
            log.error("更新up3d用户信息失败: ", e);
        }
        return getUp3dUser();
    }

    private void fillBaseUser(Up3dUser user, Up3dBaserUserRes baseUser) {
        user.setUserId(baseUser.getUserId());
        // A blank account from the cloud keeps the local one, but phone, email and companyNo are
        // always overwritten, even with null.
        if (StringUtils.hasText(baseUser.getAccount())) {
            user.setAccount(baseUser.getAccount());
        }
        user.setPhone(baseUser.getPhone());
        user.setEmail(baseUser.getEmail());
        user.setCompanyNo(baseUser.getCompanyNo());
    }

    private String netCheckUrl() {
        ForestAddress address = up3dAddressSource.getAddress(null);
        String url = address.getScheme() + "://" + address.getHost();
        // A port of 0 or below is omitted: port 8080 appends :8080, while port -1 appends nothing.
        return address.getPort() > 0 ? url + ":" + address.getPort() : url;
    }
}
