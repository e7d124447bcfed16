/*
 * Reads product function licences from a remote service, caches them per product in a local
 * repository, and serves checked, expiry-filtered views of that cache. fetchOnlineAuth is the
 * refresh step: it clears everything when no user is logged in, keeps the cache when offline, and
 * otherwise replaces or deletes each product's record based on the remote answer. Trial requests,
 * key exchanges and serial-number exchanges all call fetchOnlineAuth afterwards so the cache
 * reflects the new grants. getOnlineAuthCache rejects a cache whose recorded server time is too
 * far ahead of the local clock, and it drops functions that have already expired.
 */
package com.prinono.dentalstation.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.anwen.mongo.toolkit.StringUtils;
import com.prinono.dentalstation.entity.dto.DeviceDto;
import com.prinono.dentalstation.entity.dto.OnlineAuthDto;
import com.prinono.dentalstation.entity.entity.mongo.OnlineAuthRecord;
import com.prinono.dentalstation.entity.entity.mongo.up3d.Up3dUser;
import com.prinono.dentalstation.entity.enums.OemInfoEnum;
import com.prinono.dentalstation.entity.enums.OnlineAuthProduct;
import com.prinono.dentalstation.entity.request.DeviceActiveInstallerReq;
import com.prinono.dentalstation.entity.request.ExchangeFunctionBySnReq;
import com.prinono.dentalstation.entity.request.KeyAuthReq;
import com.prinono.dentalstation.entity.response.InstallerActiveResp;
import com.prinono.dentalstation.frame.fileconfig.FileConfig;
import com.prinono.dentalstation.frame.model.GlobalException;
import com.prinono.dentalstation.frame.model.StateCode;
import com.prinono.dentalstation.repository.OnlineAuthRecordRepository;
import com.prinono.dentalstation.service.OnlineAuthService;
import com.prinono.dentalstation.service.ServerDynamicConfigService;
import com.prinono.dentalstation.service.Up3dService;
import com.prinono.dentalstation.service.rpc.RpcOnlineAuthService;
import com.prinono.dentalstation.util.DateUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class OnlineAuthServiceImpl implements OnlineAuthService {

    /**
     * Lists the products refreshed by fetchOnlineAuth, in this order; fetchOnlineAuth never caches
     * any other product.
     */
    private final static List<OnlineAuthProduct> syncList = List.of(
            OnlineAuthProduct.PLATFORM,
            OnlineAuthProduct.UP_CAM,
            OnlineAuthProduct.UP_CAD,
            OnlineAuthProduct.MODEL_EDITOR,
            OnlineAuthProduct.DENTURE_CAD
    );

    /**
     * 服务器时间安全锁(秒),本地时间与服务器时间差不能超过
     */
    private final static int SERVER_TIME_CHECK = 60 * 60;

    @Autowired
    private OnlineAuthRecordRepository onlineAuthRecordRepository;

    @Autowired
    private ServerDynamicConfigService serverDynamicConfigService;

    @Resource
    private RpcOnlineAuthService rpcOnlineAuthService;

    @Autowired
    private Up3dService up3dService;

    /**
     * 获取指定产品的在线授权
     *
     * @param product
     * @return
     */
    @Override
    public OnlineAuthDto getOnlineAuth(OnlineAuthProduct product) {
        // Uses the logged-in user's token; with no user, the not-logged-in error is thrown.
        Up3dUser user = up3dService.getUp3dUser();
        if (user == null) {
            throw GlobalException.except(StateCode.UP3D_NOT_LOGIN);
        }
        return getOnlineAuth(product, user.getToken());
    }

    @Override
    public OnlineAuthDto getOnlineAuth(OnlineAuthProduct product, String token) {
        OnlineAuthDto auth = new OnlineAuthDto();
        try {
            // 获取指定产品在线授权
            Map<String, Integer> map = Map.of("up3dProductId", product.productId);
            // Blank data means the product has no licence and yields null, which fetchOnlineAuth
            // turns into deleting that product's cache record.
            String data = rpcOnlineAuthService.getProductFunctions(token, map).getData();
            if (!StringUtils.hasText(data)) {
                return null;
            }
            // The response carries the server time under "time" and, under the product's code, one
            // object per function holding its endTime.
            JSONObject funcJson = JSON.parseObject(data);
            auth.setServerTime(funcJson.getLong("time"));
            JSONObject funcList = funcJson.getJSONObject(product.productCode);
            auth.setFunctionMap(parseFunctionMap(funcList));
            if (!auth.getFunctionMap().isEmpty()) {
                // The licence ends when its latest function ends: endTimes 100 and 250 give 250.
                // An empty map leaves endTime unset.
                Long endTime = auth.getFunctionMap().values().stream().mapToLong(s -> s).max().orElse(0L);
                auth.setEndTime(endTime);
            }
        } catch (GlobalException e) {
            // 错误码3044时不打印错误日志
            if (e.getCode() != 3044) {
                // A GlobalException from the call ends in null rather than propagating; every code
                // except 3044 is logged as an error.
                log.error("Get product [{}] online auth function error: ", product.productCode, e);
            }
            return null;
        } catch (Exception e) {
            // Any other failure, such as a JSON parse error, is rethrown wrapped with the product
            // code.
            throw new RuntimeException("Get product online auth error, product code: " + product.productCode, e);
        }
        return auth;
    }

    /**
     * 查询在线授权,并更新授权缓存信息
     */
    @Override
    public void fetchOnlineAuth() {
        // 登录检查
        Up3dUser user = up3dService.getUp3dUser();
        // After logout, every cached record is removed for all products.
        if (user == null) {
            // 未登录，清空所有授权缓存
            onlineAuthRecordRepository.clear();
            return;
        }

        // 网络检查
        boolean netFlag = up3dService.hasNet();
        // An offline refresh leaves the cache as it is, so functions granted earlier stay usable
        // until they expire.
        if (!netFlag) {
            // 无网络，保留上次缓存
            return;
        }

        for (OnlineAuthProduct product : syncList) {
            // A RuntimeException from getOnlineAuth is not caught by doFetchOnlineAuth, so it ends
            // the loop and later products keep their old records.
            OnlineAuthDto onlineAuth = doFetchOnlineAuth(user.getToken(), product);
            // Null covers both "no licence" and a failed remote call, and either case removes that
            // product's record.
            if (onlineAuth == null) {
                // 如果授权信息为空，则清除缓存
                clearCacheByProduct(product);
            } else {
                // 否则更新缓存授权信息
                safeSaveCache(product, onlineAuth);
            }
        }
    }

    /**
     * 获取指定产品的在线授权缓存
     *
     * @param product
     * @return
     */
    @Override
    public OnlineAuthDto getOnlineAuthCache(OnlineAuthProduct product) {
        Up3dUser user = up3dService.getUp3dUser();
        if (user == null) {
            // 未登录
            return null;
        }
        // 读缓存
        OnlineAuthRecord record = onlineAuthRecordRepository.getByProduct(product.productCode);
        // With no record, no licence is known locally and null is returned.
        if (record == null) {
            return null;
        }
        OnlineAuthDto onlineAuthDto = JSON.parseObject(record.getJson(), OnlineAuthDto.class);
        long now = DateUtil.nowByStamp();
        // The cache is refused when the recorded server time exceeds now by more than
        // SERVER_TIME_CHECK. For example, server time 10000 with now 6000 gives 9600 < 10000 and
        // throws, while now 7000 gives 10600 and passes.
        long safeTime = now + SERVER_TIME_CHECK;
        // 检查本地时间与服务器时间是否有超过检查限制，如果相差过大则不允许使用
        if (safeTime < onlineAuthDto.getServerTime()) {
            throw GlobalException.except(StateCode.LOCAL_TIME_LESS_THAN_SERVER_TIME);
        }
        // 过滤掉过期的功能
        Map<String, Long> newMap = onlineAuthDto.getFunctionMap().entrySet().stream()
                .filter(e -> e.getValue() > now)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        // Functions whose endTime is not after now were dropped above; the DTO's own endTime keeps
        // its cached value.
        onlineAuthDto.setFunctionMap(newMap);
        return onlineAuthDto;
    }

    /**
     * 申请试用
     */
    @Override
    public void applyForTrial() {
        // 联网检查
        up3dService.netCheck();

        // 获取当前运行环境唯一id
        String serverId = serverDynamicConfigService.getServerId();
        // The trial is tied to this installation's server id and targets the PLATFORM product; the
        // refresh that follows makes the trial grant visible in the cache.
        Map<String, Object> trialReq = Map.of(
                "productId", OnlineAuthProduct.PLATFORM.productId,
                "hardware", serverId);
        rpcOnlineAuthService.applyTrial(trialReq);
        fetchOnlineAuth();
    }

    @Override
    public void applyForTrial(int productId) {
        // 联网检查
        up3dService.netCheck();

        // 获取当前运行环境唯一id
        String serverId = serverDynamicConfigService.getServerId();
        // Works like the method above, but for the given product id.
        Map<String, Object> trialReq = Map.of(
                "productId", productId,
                "hardware", serverId);
        rpcOnlineAuthService.applyTrial(trialReq);
        fetchOnlineAuth();
    }

    /**
     * 使用兑换码在线授权
     *
     * @param key
     */
    @Override
    public void exchangeFunction(String key) {
        // 联网检查
        up3dService.netCheck();
        // 登录检查
        Up3dUser user = up3dService.getUp3dUser();
        if (user == null) {
            throw GlobalException.except(StateCode.UP3D_NOT_LOGIN);
        }
        KeyAuthReq req = new KeyAuthReq();
        req.setAccount(user.getAccount());
        req.setAuthKey(key);
        Boolean result = rpcOnlineAuthService.exchangeFunction(req).getData();
        // A result other than true is only logged; the refresh still runs.
        if (!Boolean.TRUE.equals(result)) {
            log.error("\u4f7f\u7528\u5151\u6362\u7801\u5728\u7ebf\u6388\u6743\u8fd4\u56de\u975etrue: {}", result);
        }
        fetchOnlineAuth();
    }

    @Override
    public Boolean exchangeFunctionBySn(ExchangeFunctionBySnReq req) {
        // 联网检查
        up3dService.netCheck();
        // 登录检查
        Up3dUser user = up3dService.getUp3dUser();
        if (user == null) {
            throw GlobalException.except(StateCode.UP3D_NOT_LOGIN);
        }
        req.setUserId(user.getUserId());
        // 测试环境使用测试代理商id
        Properties config = FileConfig.getConfig();
        String env = config.getProperty(OemInfoEnum.UP3D_ENV.msg);
        String agentId = config.getProperty(OemInfoEnum.OEM_AGENT_ID.msg);
        // Any environment value containing "test" switches to the test agent id property.
        if (env.contains("test")) {
            agentId = config.getProperty(OemInfoEnum.OEM_AGENT_ID_TEST.msg);
        }
        req.setCmrCustomerId(agentId);
        Boolean data = rpcOnlineAuthService.exchangeFunctionBySn(req).getData();
        // The refresh runs before returning whatever the remote call answered, true or not.
        fetchOnlineAuth();
        return data;
    }

    @Override
    public List<DeviceDto> getDeviceList() {
        // Requires a network connection but, unlike device activation, no logged-in user.
        up3dService.netCheck();
        return rpcOnlineAuthService.getDeviceList().getData();
    }

    @Override
    public List<InstallerActiveResp> deviceActiveAndFunction(String sn) {
        up3dService.netCheck();
        Up3dUser user = up3dService.getUp3dUser();
        if (user == null) {
            throw GlobalException.except(StateCode.UP3D_NOT_LOGIN);
        }

        DeviceActiveInstallerReq req = new DeviceActiveInstallerReq();
        // The single serial number is sent as a one-element list.
        req.setSns(List.of(sn));
        req.setUserId(user.getUserId());
        return rpcOnlineAuthService.deviceActiveAndFunction(req).getData();
    }

    private OnlineAuthDto doFetchOnlineAuth(String token, OnlineAuthProduct product) {
        // Returns null when getOnlineAuth finds no licence or its remote call fails with a
        // GlobalException.
        OnlineAuthDto onlineAuth = null;
        try {
            onlineAuth = getOnlineAuth(product, token);
        } catch (GlobalException e) {
            log.error("fetch online auth error: ", e);
        }
        return onlineAuth;
    }

    /**
     * 解析授权列表
     *
     * @param funcList
     * @return
     */
    private Map<String, Long> parseFunctionMap(JSONObject funcList) {
        Map<String, Long> map = new HashMap<>();
        // Each function key maps to its endTime; a function without endTime gets a null value.
        for (String funcKey : funcList.keySet()) {
            Long funcEndTime = funcList.getJSONObject(funcKey).getLong("endTime");
            map.put(funcKey, funcEndTime);
        }
        return map;
    }

    private void clearCacheByProduct(OnlineAuthProduct product) {
        onlineAuthRecordRepository.deleteByProduct(product.productCode);
    }

    private void safeSaveCache(OnlineAuthProduct product, OnlineAuthDto onlineAuth) {
        // Locks on the enum constant's productCode object, so two concurrent refreshes of one
        // product cannot both find no record and insert twice.
        synchronized (product.productCode) {
            OnlineAuthRecord record = onlineAuthRecordRepository.getByProduct(product.productCode);
            if (record == null) {
                record = new OnlineAuthRecord();
                record.setProduct(product.productCode);
                record.setJson(JSON.toJSONString(onlineAuth));
                onlineAuthRecordRepository.save(record);
            } else {
                // An existing record is updated in place by product code rather than saved again.
                onlineAuthRecordRepository.updateByProduct(product.productCode, JSON.toJSONString(onlineAuth));
            }
        }
    }
}
