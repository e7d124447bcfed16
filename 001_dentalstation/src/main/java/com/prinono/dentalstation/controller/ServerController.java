/*
 * Serves the "/server" REST endpoints for station housekeeping, and the class-level annotation
 * marks them as not needing a login. Most methods pass straight through to an injected service and
 * wrap the result, or plain success, in R. A few do more work: they resolve an equipment id to its
 * CNC mark and serial before sending a machine command, check preconditions before syncing an
 * order, or run a two-hop reachability test between stations on port 10600. Endpoints that change
 * licensing, trials or server role are marked with OnlyLocalAccess.
 */
package com.prinono.dentalstation.controller;

import cn.hutool.core.lang.Validator;
import cn.hutool.core.net.NetUtil;
import cn.hutool.http.HttpResponse;
import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSON;
import com.prinono.cnc.networkhandler.model.request.SocketBaseReq;
import com.prinono.cnc.networkhandler.operation.InfoCommandService;
import com.prinono.cnc.networkhandler.operation.OnlineInfoCommandService;
import com.prinono.dentalstation.entity.dto.ActivationInfoDto;
import com.prinono.dentalstation.entity.dto.DeviceDto;
import com.prinono.dentalstation.entity.dto.EquipmentDto;
import com.prinono.dentalstation.entity.dto.upload.AllActivationInfoDto;
import com.prinono.dentalstation.entity.entity.mongo.cuspy.CuspyOrder;
import com.prinono.dentalstation.entity.entity.mongo.up3d.Up3dUser;
import com.prinono.dentalstation.entity.request.ConnectCheckReq;
import com.prinono.dentalstation.entity.request.ExchangeFunctionBySnReq;
import com.prinono.dentalstation.entity.request.TestMessageReq;
import com.prinono.dentalstation.entity.response.InstallerActiveResp;
import com.prinono.dentalstation.frame.annotation.NoRequireLogin;
import com.prinono.dentalstation.frame.annotation.OnlyLocalAccess;
import com.prinono.dentalstation.frame.config.ServerConfig;
import com.prinono.dentalstation.frame.config.Up3dConfig;
import com.prinono.dentalstation.frame.model.GlobalException;
import com.prinono.dentalstation.frame.model.R;
import com.prinono.dentalstation.frame.model.StateCode;
import com.prinono.dentalstation.frame.websocket.message.MessageEntity;
import com.prinono.dentalstation.service.CuspyOrderService;
import com.prinono.dentalstation.service.EquipmentService;
import com.prinono.dentalstation.service.MessageWebSocketService;
import com.prinono.dentalstation.service.OnlineAuthService;
import com.prinono.dentalstation.service.ServerDynamicConfigService;
import com.prinono.dentalstation.service.ServerFinderService;
import com.prinono.dentalstation.service.ServerService;
import com.prinono.dentalstation.service.Up3dService;
import com.prinono.dentalstation.service.Up3dUserService;
import com.prinono.dentalstation.util.ResourceUtils;

import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.websocket.server.PathParam;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * @apiNote 与服务器相关的一些接口
 **/
@Slf4j
@RestController
@RequestMapping("/server")
@NoRequireLogin
public class ServerController {

    @Autowired
    private ServerConfig serverConfig;

    @Autowired
    private MessageWebSocketService messageWebSocketService;

    @Autowired
    private ServerDynamicConfigService serverDynamicConfigService;

    @Autowired
    private OnlineInfoCommandService onlineInfoCommandService;

    @Autowired
    private InfoCommandService infoCommandService;

    @Autowired
    private EquipmentService equipmentService;

    @Autowired
    private CuspyOrderService cuspyOrderService;

    @Autowired
    private Up3dUserService up3dUserService;

    @Autowired
    private Up3dService up3dService;

    @Autowired
    private Up3dConfig up3dConfig;

    @Autowired
    private ServerService serverService;

    @Autowired
    private OnlineAuthService onlineAuthService;

    @Autowired
    private ServerFinderService serverFinderService;

    /**
     * 向员工发送测试信息
     */
    @PostMapping("/message")
    public R<Void> message(@RequestBody TestMessageReq req) {
        // Packs the caller's type and data into a websocket message and pushes it to the one
        // connection named by the request's sid.
        MessageEntity<Object> messageEntity = new MessageEntity<>();
        messageEntity.setType(req.getType());
        messageEntity.setBody(req.getData());
        messageWebSocketService.push(req.getSid(), messageEntity);
        return R.success();
    }

    /**
     * 获取服务器ID
     */
    @GetMapping("/serverId")
    public R<String> serverId() {
        return R.success(serverDynamicConfigService.getServerId());
    }

    /**
     * 获取员工的webSocket连接信息
     */
    @GetMapping("/staffWsInfo")
    public R<List<String>> staffWsInfo() {
        return R.success(messageWebSocketService.connectedSids());
    }

    /**
     * 通知机床信息有变化
     */
    @GetMapping("/hasChange/{equipmentId}")
    public R<Void> hasChange(@PathVariable("equipmentId") String equipmentId) {
        // Equipment is looked up by id so the machine can be reached by its CNC mark and serial,
        // which the socket request is keyed on.
        EquipmentDto equipmentDto = equipmentService.getEquipmentById(equipmentId);
        SocketBaseReq socketBaseReq = SocketBaseReq.of(equipmentDto.getCncMark(), equipmentDto.getSerial());
        onlineInfoCommandService.hasChanged(socketBaseReq);
        return R.success();
    }

    /**
     * 查询机床的NC文件下载状态
     */
    @GetMapping("/ncDownloadStatus")
    public R<Void> ncDownloadStatus(String equipmentId, String ncFileId) {
        // The equipment id and file id arrive as query parameters bound by name.
        EquipmentDto equipmentDto = equipmentService.getEquipmentById(equipmentId);
        SocketBaseReq socketBaseReq = SocketBaseReq.of(equipmentDto.getCncMark(), equipmentDto.getSerial());
        // The file id is parsed with Long.valueOf, so a non-numeric value throws
        // NumberFormatException before any command is sent. Whatever the service yields is not
        // returned; this endpoint only reports success.
        infoCommandService.ncDownloadStatus(socketBaseReq, Long.valueOf(ncFileId));
        return R.success();
    }

    /**
     * 判断服务器是否在线
     */
    @GetMapping("/serverOnline")
    public R<Boolean> serverOnline() {
        // Only an exception from the GET counts as being offline. The response's status and body
        // are never read, so any reply from the fixed endpoint counts as online.
        try {
            HttpUtil.get("https://api.dental-cloud.example/chairSaas/login/isOnline");
        } catch (Exception e) {
            throw GlobalException.except(StateCode.INTERNET_INVALID);
        }
        return R.success(true);
    }

    /**
     * 根据指定的订单号同步订单到本地
     */
    @GetMapping("/syncCuspyOrder/{orderNum}")
    public R<Void> syncCUspyOrder(@PathVariable("orderNum") String orderNum) {
        // Three checks run in order: an account must exist, the order must be known locally, and
        // the order's environment must equal the configured one. Each failure throws a 500 with
        // its own message.
        Up3dUser up3dUser = up3dService.getUp3dUser();
        if (up3dUser == null) {
            throw GlobalException.except(500, "没有cuspy账户");
        }
        CuspyOrder cuspyOrder = cuspyOrderService.getByOrderNum(orderNum);
        if (cuspyOrder == null) {
            throw GlobalException.except(500, "该订单没有外派");
        }
        // 如果订单不是当前环境，则不同步
        if (!up3dConfig.getEnv().equals(cuspyOrder.getEnv())) {
            throw GlobalException.except(500, "订单环境不一致，当前环境：" + up3dConfig.getEnv());
        }
        // The order number is wrapped in a one-element list to reuse the batch receive path,
        // together with the account fetched above.
        cuspyOrderService.receiveCuspyOrder(Collections.singletonList(orderNum), up3dUser);
        return R.success();
    }

    /**
     * 加密狗验证接口，始终返回客户端版本过低
     */
    @GetMapping("/dongleVerify")
    public R<Integer> dongleVerify() {
        return R.fail(StateCode.CLIENT_VERSION_LOW.code, StateCode.CLIENT_VERSION_LOW.message);
    }

    /**
     * 连通性验证接口
     */
    @PostMapping("/connectCheckA")
    public R<Void> connectCheckA(@RequestBody ConnectCheckReq req, HttpServletRequest request) {
        String localIp = request.getLocalAddr();
        String targetIp = req.getIp();
        // Only a station on the lab's own network is called: an address of a private range.
        if (!Validator.isIpv4(targetIp) || !NetUtil.isInnerIP(targetIp)) {
            return R.fail(StateCode.CONNECT_CHECK_FAIL.code, (localIp + "≠>" + targetIp));
        }
        // This calls the target's connectCheckB, which in turn pings back the address this request
        // came from. A success therefore shows that each station can reach the other.
        String url = "http://" + targetIp + ":10600/server/connectCheckB";
        try {
            // Timeout is 2000, twice the 1000 that connectCheckB allows for its own ping back, so
            // the inner call can finish first.
            HttpResponse response = HttpUtil.createGet(url).timeout(2000).execute();
            // The target's reply is parsed as an R. A code of 200 means the reverse ping worked.
            // Any other code passes the target's own message through, which keeps the failure text
            // from the far side.
            R<Void> r = JSON.parseObject(response.body(), R.class);
            if (r.getCode() == 200) {
                return R.success();
            } else {
                return R.fail(StateCode.CONNECT_CHECK_FAIL.code, r.getMsg());
            }
        } catch (Exception e) {
            log.error("connectCheckA error: ", e);
            return R.fail(StateCode.CONNECT_CHECK_FAIL.code, (localIp + "≠>" + targetIp));
        }
    }

    /**
     * 连通性验证接口，反向访问请求方
     */
    @GetMapping("/connectCheckB")
    public R<Void> connectCheckB(HttpServletRequest request) {
        String localIp = request.getLocalAddr();
        // The caller's remote address is the one pinged back, so this check reaches whichever
        // station sent the request.
        String targetIp = request.getRemoteAddr();
        String url = "http://" + targetIp + ":10600/login/ping";
        try {
            // Only the absence of an exception is checked. The ping's response content is ignored.
            HttpUtil.createGet(url).timeout(1000).execute();
            return R.success();
        } catch (Exception e) {
            log.error("connectCheckB error: ", e);
            // Unlike connectCheckA, this failure carries no CONNECT_CHECK_FAIL code, only the
            // "local≠>remote" message.
            return R.fail((localIp + "≠>" + targetIp));
        }
    }

    /**
     * 查询编译信息
     */
    @GetMapping("/compileInfo")
    public R<String> compileInfo() {
        return R.success(ResourceUtils.getCompileInfo());
    }

    /**
     * 查询API环境
     */
    @GetMapping("/apiEnv")
    public R<String> apiEnv() {
        return R.success(up3dConfig.getEnv());
    }

    /**
     * 查询环境 返回 环境简称
     */
    @GetMapping("/env")
    public R<String> env() {
        // Maps the configured environment to a short name, for example "api-test" gives "test".
        // Any value not listed, not only a production one, falls to the default and gives "pro".
        switch (up3dConfig.getEnv()) {
            case "api-pre":
                return R.success("pre");
            case "api-test":
                return R.success("test");
            case "api-dev":
                return R.success("dev");
            default:
                return R.success("pro");
        }
    }

    /**
     * 查询已激活产品信息
     */
    @GetMapping("/getActivationInfo")
    @OnlyLocalAccess
    public R<ActivationInfoDto> getActivationInfo() {
        return R.success(serverService.getActivationInfo());
    }

    /**
     * 查询所有已激活产品信息
     */
    @GetMapping("/getAllActivationInfo")
    @OnlyLocalAccess
    public R<AllActivationInfoDto> getAllActivationInfo() {
        return R.success(serverService.getAllActivationInfo());
    }

    /**
     * 申请所有产品试用
     */
    @GetMapping("/applyTrial")
    @OnlyLocalAccess
    public R<Void> applyTrial() {
        // The no-argument form applies for a trial of every product. The overload below is mapped
        // to its own path because both share the Java name applyTrial.
        onlineAuthService.applyForTrial();
        return R.success();
    }

    /**
     * 申请指定产品试用
     */
    @GetMapping("/applyTrialById")
    @OnlyLocalAccess
    public R<Void> applyTrial(int productId) {
        // The product id is a primitive int bound from the query parameter of the same name.
        onlineAuthService.applyForTrial(productId);
        return R.success();
    }

    /**
     * 激活授权码
     */
    @OnlyLocalAccess
    @GetMapping("exchangeFunction")
    public R<Void> exchangeFunction(String key) {
        // The authorization key arrives as a query parameter. Any failure comes from the service,
        // because this method returns success whenever the call returns.
        onlineAuthService.exchangeFunction(key);
        return R.success();
    }

    /**
     * 根据序列号激活授权码
     */
    @OnlyLocalAccess
    @PostMapping("/exchangeFunctionBySn")
    public R<Boolean> exchangeFunctionBySn(@RequestBody ExchangeFunctionBySnReq req) {
        // Unlike exchangeFunction, this returns the service's boolean result instead of plain
        // success.
        return R.success(onlineAuthService.exchangeFunctionBySn(req));
    }

    /**
     * 获取机床列表
     */
    @OnlyLocalAccess
    @GetMapping("/getDeviceList")
    public R<List<DeviceDto>> getDeviceList() {
        return R.success(onlineAuthService.getDeviceList());
    }

    /**
     * 获取机床激活状态
     */
    @OnlyLocalAccess
    @PostMapping("/deviceActiveAndFunction")
    public R<List<InstallerActiveResp>> deviceActiveAndFunction(@PathParam("sn") String sn) {
        return R.success(onlineAuthService.deviceActiveAndFunction(sn));
    }

    /**
     * 获取当前机器 是否是服务器
     */
    @GetMapping("/isServer")
    public R<Boolean> isServer() {
        return R.success(serverFinderService.isServer());
    }

    /**
     * 设置当前机器 是否是服务器
     */
    @GetMapping("/setServer")
    @OnlyLocalAccess
    public R<Void> setServer(boolean isServer) {
        // The boolean is taken from the isServer query parameter and hands this machine's server
        // role to the finder service. isServer above reads the same role back.
        serverFinderService.setSever(isServer);
        return R.success();
    }

    /**
     * 是否有外网
     */
    @GetMapping("/hasNet")
    public R<Boolean> hasNet() {
        // The service receives 3000, written as 1000 * 3.
        return R.success(up3dService.hasNet(1000 * 3));
    }

    /**
     * 是否为离线模式
     */
    @GetMapping("/isOfflineMode")
    public R<Boolean> isOfflineMode() {
        return R.success(up3dService.isOfflineMode());
    }
}
