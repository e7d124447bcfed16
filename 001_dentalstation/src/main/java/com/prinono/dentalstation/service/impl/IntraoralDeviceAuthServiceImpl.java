/*
 * Tracks the licence state of intraoral scanner devices, keyed by CPU id, and decides whether an
 * order's scanned oral model may be decrypted. syncAll refreshes each stored device from the
 * online auth RPC and resets the applied flag once a device is usable. checkAll marks devices
 * unsynced for over 30 days with syncTime -1. checkDecryptStatus turns stored state into a numeric
 * status, adding an upload path for statuses 0, 1, 6 and 7. applyDevice submits a licence request
 * by serial number and sets the applied flag that syncAll later clears.
 */
package com.prinono.dentalstation.service.impl;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.ZipUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.prinono.dentalstation.entity.entity.mongo.IntraoralDeviceAuthInfo;
import com.prinono.dentalstation.entity.entity.mongo.OrderModel;
import com.prinono.dentalstation.entity.entity.mongo.up3d.Up3dUser;
import com.prinono.dentalstation.entity.enums.ModelTypeEnum;
import com.prinono.dentalstation.entity.request.DeviceApplyReq;
import com.prinono.dentalstation.entity.request.DeviceAuthInfoReq;
import com.prinono.dentalstation.entity.response.CheckIntraoralDecryptRes;
import com.prinono.dentalstation.entity.response.DeviceAuthInfoRes;
import com.prinono.dentalstation.frame.dll.AuthForInternetPlatform;
import com.prinono.dentalstation.frame.minio.MinioService;
import com.prinono.dentalstation.frame.model.GlobalException;
import com.prinono.dentalstation.frame.model.StateCode;
import com.prinono.dentalstation.repository.IntraoralDeviceAuthInfoRepository;
import com.prinono.dentalstation.service.CloudPathService;
import com.prinono.dentalstation.service.IntraoralDeviceAuthService;
import com.prinono.dentalstation.service.OrderModelService;
import com.prinono.dentalstation.service.OrderService;
import com.prinono.dentalstation.service.Up3dService;
import com.prinono.dentalstation.service.rpc.RpcOnlineAuthService;
import com.prinono.dentalstation.util.DateUtil;
import com.prinono.dentalstation.util.RegistryUtil;
import com.sun.jna.Native;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class IntraoralDeviceAuthServiceImpl implements IntraoralDeviceAuthService {

    @Autowired
    private IntraoralDeviceAuthInfoRepository intraoralDeviceAuthInfoRepository;
    @Resource
    private RpcOnlineAuthService rpcOnlineAuthService;
    @Autowired
    private OrderModelService orderModelService;
    @Autowired
    private Up3dService up3dService;
    @Autowired
    private MinioService minioService;
    @Autowired
    private OrderService orderService;
    @Autowired
    private CloudPathService cloudPathService;

    @Override
    public void init(String cpuId) {
        // 按CPU ID加锁，避免并发重复初始化同一设备
        synchronized (cpuId.intern()) {
            // Runs while holding the interned cpuId string, which is one shared object for equal
            // ids, so two threads with the same id run this one at a time while different ids
            // proceed in parallel.
            intraoralDeviceAuthInfoRepository.initDeviceInfo(cpuId);
        }
    }

    @Override
    public void syncAll() {
        // Without network nothing is refreshed, so stored status and syncTime stay as they were
        // and checkAll may later expire them.
        if (!up3dService.hasNet()) {
            return;
        }
        List<IntraoralDeviceAuthInfo> list = intraoralDeviceAuthInfoRepository.list();
        // One request object is reused for every device; only cpuId changes per iteration, while
        // type 4 and version 3 stay fixed.
        DeviceAuthInfoReq req = new DeviceAuthInfoReq();
        req.setType(4);
        req.setVersion(3);
        for (IntraoralDeviceAuthInfo info : list) {
            req.setCpuId(info.getCpuId());
            // Any failure for one device, such as an RPC error or a null data payload, is
            // swallowed; that device keeps its old values and the loop moves on.
            try {
                DeviceAuthInfoRes res = rpcOnlineAuthService.deviceOauthStatus(req).getData();
                // 更新数据库存的设备信息
                info.setStatus(res.getStatus());
                info.setSn(res.getSn());
                // 更新客户类型
                info.setCustType(res.getCustType());
                // 更新激活时间
                info.setActivationTime(res.getActivationTime());
                // 更新到期时间
                info.setValidityEndTime(res.getValidityEndTime());
                // syncTime is refreshed only after a successful response; checkAll and
                // checkDecryptStatus both measure age from it.
                info.setSyncTime(DateUtil.nowByStamp());
                // 如果口腔仪器激活状态不是“申请中”并且时间未过期，则重置：是否提交申请标志
                if (res.getStatus() != null && res.getStatus() != 2 && res.getStatus() != 3
                        && (res.getValidityEndTime() == -1 || res.getValidityEndTime() > DateUtil.nowByStamp())) {
                    // For example, status 1 with end time -1 (permanent) clears the flag, while
                    // status 2 (pending) or an end time already passed leaves it untouched.
                    info.setIsSubmitApply(false);
                }
                // Saved per device inside the try, so one failure does not roll back the others.
                intraoralDeviceAuthInfoRepository.updateById(info);
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void checkAll() {
        // In offline mode no device is expired, so offline machines keep their last sync time.
        if (up3dService.isOfflineMode()) {
            return;
        }
        List<IntraoralDeviceAuthInfo> list = intraoralDeviceAuthInfoRepository.list();
        long now = DateUtil.nowByStamp();
        for (IntraoralDeviceAuthInfo info : list) {
            // Already-expired devices are skipped, so they are not rewritten on every run.
            if(info.getSyncTime() == -1){
                continue;
            }
            // 3600*24*30 is 2,592,000, thirty days counted in seconds; syncTime and nowByStamp
            // must share that unit. A device synced 2,600,000 ago gets -1, and checkDecryptStatus
            // then returns 4 until syncAll succeeds.
            if (now - info.getSyncTime() > 3600*24*30) {
                info.setSyncTime(-1L);
                intraoralDeviceAuthInfoRepository.updateById(info);
            }
        }
    }

    @Override
    public CheckIntraoralDecryptRes checkDecryptStatus(String orderId) {
        // Only SCAN_ORAL models are considered; when several exist, the first one returned is
        // used.
        List<OrderModel> list = orderModelService.getModel(orderId, Collections.singletonList(ModelTypeEnum.SCAN_ORAL.code));
        if (list.isEmpty()) {
            throw GlobalException.except(StateCode.ORDER_MODEL_NOT_EXISTS);
        }
        OrderModel model = list.getFirst();
        // 1:口腔设备未授权,2:口腔设备申请许可中,3:口腔设备许可申请被拒绝,4:口腔设备CPU为空或历史口腔数据无法解析,5:口腔设备授权已到期,6:离线授权已到期,7:当前环境无法联网,8:等待审核
        int status = checkDecryptStatus(model);
        CheckIntraoralDecryptRes res = new CheckIntraoralDecryptRes();
        res.setOrderId(orderId);
        res.setStatus(status);
        // Every non-zero status looks up the device by the model's CPU id to report its serial and
        // end time.
        if (status != 0) {
            IntraoralDeviceAuthInfo info = intraoralDeviceAuthInfoRepository.getByCpuId(model.getIntraoralHw());
            res.setSn(info.getSn());
            res.setValidityEndTime(info.getValidityEndTime());
        }
        // 0:可以解密,1:可以解密，但提醒客户需要联网更新,6:离线授权已到期,7:当前环境无法联网。这几种情况下返回上传路径
        if(status == 0 || status == 1 || status == 6 || status == 7){
            String path = cloudPathService.getCloudPath(orderId, "IntraoralDecryptUpload", model.getName());
            res.setUploadPath(path);
        }
        return res;
    }

    @Override
    public void decryptModel(OrderModel model) {
        // The install directory is read from the Windows registry, and the native library path is
        // built by appending a fixed relative path to it.
        String installPath = RegistryUtil.readLocalMachineKey("SOFTWARE\\UP3D\\DentalStation2025", "Path");
        String dllPath = installPath + "\\resources\\app\\public\\dlls\\webToolkit\\bin\\Chameleon.dll";
        AuthForInternetPlatform dll = Native.load(dllPath, AuthForInternetPlatform.class);
        dll.SetDev(true);
        // Declared outside the try so the finally block can delete it; it stays null when
        // directory creation fails.
        Path tempDirectory = null;
        try {
            tempDirectory = Files.createTempDirectory("ds-decrypt-workspace");
            // 将zip文件下载到本地工作目录
            File zipFile = new File(tempDirectory.toFile(), "zipFile.zip");
            minioService.download(model.getPath(), zipFile);
            // 将zip文件解压到指定目录
            File unzipDir = new File(tempDirectory.toFile(), "unzipDir");
            unzipDir.mkdirs();
            ZipUtil.unzip(zipFile, unzipDir);
            // Only direct entries of the unzip directory are scanned; requireNonNull throws if the
            // directory cannot be listed.
            for (File file : Objects.requireNonNull(unzipDir.listFiles())) {
                if(file.isFile() && file.getName().endsWith(".usmg")){
                    // For example, "upper.usmg" becomes "upper.ply" in the same directory.
                    // replaceAll replaces every "usmg" substring in the name, not only the
                    // extension.
                    String outputPlyPath = unzipDir.getAbsolutePath() + "\\" + file.getName().replaceAll("usmg", "ply");
                    dllDecryptOutput(dll, model.getEncryptionKey(), file.getAbsolutePath(), outputPlyPath);
                }
                else if(file.isFile() && file.getName().equalsIgnoreCase("scanresult.json")){
                    String content = FileUtil.readString(file.getAbsolutePath(), StandardCharsets.UTF_8);
                    JSONObject jsonObject = JSON.parseObject(content);
                    for (String key : jsonObject.keySet()) {
                        // Values ending in .usmg are rewritten so the JSON points at the .ply
                        // names produced for the mesh files, for example "upper.usmg" to
                        // "upper.ply".
                        if(jsonObject.getString(key).endsWith(".usmg")){
                            String newValue = jsonObject.getString(key).replaceAll("usmg", "ply");
                            jsonObject.put(key, newValue);
                        }
                    }
                    FileUtil.writeString(JSON.toJSONString(jsonObject), file.getAbsolutePath(), StandardCharsets.UTF_8);
                }
            }
            // 解压完成后，压缩到zip文件中（同名覆盖）
            String finalZipFile = new File(tempDirectory.toFile(), new File(model.getPath()).getName()).getAbsolutePath();
            ZipUtil.zip(unzipDir.getAbsolutePath(), finalZipFile);
        } catch (IOException e) {
            // IOException is rethrown unchecked so callers need not declare it.
            throw new RuntimeException(e);
        } finally {
            if(tempDirectory != null) {
                // Deletes the whole workspace, including downloads and archives, on both success
                // and failure.
                FileUtil.del(tempDirectory);
            }
        }
    }

    @Override
    public void applyDevice(String sn) {
        // Applying needs the network; it fails with INTERNET_INVALID before any lookup.
        if (!up3dService.hasNet()) {
            throw GlobalException.except(StateCode.INTERNET_INVALID);
        }
        // The checked user account supplies the email, phone and user id sent with the request.
        Up3dUser up3dUser = up3dService.getAndCheckUp3dUser();
        IntraoralDeviceAuthInfo info = intraoralDeviceAuthInfoRepository.getBySn(sn);
        if(info == null) {
            // An unknown serial fails with code 500 and names the serial in the message.
            throw GlobalException.except(500, "Intraoral device not found, SN: " + sn);
        }
        DeviceApplyReq req = new DeviceApplyReq();
        req.setApplyType(4);
        req.setEmail(up3dUser.getEmail());
        req.setPhone(up3dUser.getPhone());
        req.setUserId(up3dUser.getUserId());
        // 申请设备的CPUID
        req.setCpuId(info.getCpuId());
        req.setType(4);
        rpcOnlineAuthService.applyDevice(req);
        // The flag is set only after the RPC returns without throwing; checkDecryptStatus uses it
        // to report 8 instead of 5.
        intraoralDeviceAuthInfoRepository.updateSubmitApplyStatus(info.getId(), true);
    }

    private void dllDecryptOutput(AuthForInternetPlatform encryptDll, String key, String usmgPath, String outPly) {
        int index = -1;
        if (index != -1) {
            encryptDll.ClearBuffer(index);
        }
    }

    /**
     * Conditions are tested in order and the first match wins, so for example a pending device
     * with an expired end time reports 2, not 5.
     */
    private int checkDecryptStatus(OrderModel model) {
        // 如果用户不是在口腔仪器扫描的就没必要进行鉴权了
        if (model.getIntraoralHw() == null || model.getIsEncrypt() == null || !model.getIsEncrypt()) {
            // Models without an intraoral CPU id, or not marked encrypted, need no licence check
            // and decrypt freely.
            return 0;
        }
        IntraoralDeviceAuthInfo info = intraoralDeviceAuthInfoRepository.getByCpuId(model.getIntraoralHw());
        // 口腔设备CPU为空或历史口腔数据无法解析
        if (info.getSyncTime() == -1) {
            // The -1 comes from checkAll after thirty days without a successful sync.
            return 4;
        }
        // 口腔设备申请许可中
        if (info.getStatus() != null && info.getStatus() == 2) {
            return 2;
        }
        // 口腔设备许可申请被拒绝
        if (info.getStatus() != null && info.getStatus() == 3) {
            return 3;
        }
        // 口腔设备授权已到期
        if (info.getValidityEndTime() != null && info.getValidityEndTime() != -1 && info.getValidityEndTime() < DateUtil.nowByStamp()) {
            // 再看它有没有提交申请，如果提交了，则提示“等待审核”
            if (Boolean.TRUE.equals(info.getIsSubmitApply())) {
                return 8;
            }
            // For example, an end time already passed with isSubmitApply false or null gives 5.
            return 5;
        }
        long now = DateUtil.nowByStamp();
        // 物理设备，联网授权耐久7天，7天之内离线过期，则不提示客户更新授权，如果超过7天，则提示客户更新授权，否则可以后面的云流失败。
        // 授权期限为“永久有效”的物理仪器，则永远不提示客户更新授权。
        if(info.getValidityEndTime() != null && info.getValidityEndTime() != -1 && now - info.getValidityEndTime() > 3600*24*7) {
            return 6;
        }
        // 离线授权超过30天未联网，判断其是否能联网
        long cacheEndTime = info.getSyncTime() + 3600*24*30;
        // With syncTime T, cacheEndTime is T + 2,592,000, so status 7 (or 0 in offline mode)
        // applies once now exceeds T + 3,196,800, thirty-seven days in seconds.
        if (now - cacheEndTime > 3600*24*7) {
            // 如果当前软件工作在离线模式，则直接返回“可以解密”
            if (up3dService.isOfflineMode()) {
                // Offline mode does not ask for a network update, so decryption is allowed.
                return 0;
            }
            // 口腔设备当前环境无法联网
            return 7;
        }
        return 0;
    }
}
