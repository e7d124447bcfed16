/*
 * Exposes the CAM sync steps under /syncCam, and each handler passes its body to SyncCamService
 * and wraps the result with R.success. The path check, the sync itself and the template sync all
 * bind the same SyncCamReq. The need-to-sync check takes a JSON array of RegistryDto instead.
 */
package com.prinono.dentalstation.controller;

import com.prinono.dentalstation.entity.dto.RegistryDto;
import com.prinono.dentalstation.entity.request.SyncCamReq;
import com.prinono.dentalstation.frame.model.R;
import com.prinono.dentalstation.service.SyncCamService;

import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/syncCam")
public class SyncCamController {

    @Autowired
    private SyncCamService syncCamService;

    /**
     * 判断是否需要同步
     */
    @PostMapping("/judgeSync")
    public R<Boolean> judgeSync(@RequestBody List<RegistryDto> registrList) {
        return R.success(syncCamService.judgeSync(registrList));
    }

    /**
     * 判断反向路径是否可用 (选择安装路径时候使用)
     */
    @PostMapping("/judgeSoftPath")
    public R<Boolean> judgeSoftPath(@RequestBody SyncCamReq reqS) {
        return R.success(syncCamService.judgeSoftPath(reqS));
    }


    /**
     * 同步cam的标准配置
     */
    @PostMapping("/syncCam")
    public R<Set<Integer>> syncCam(@RequestBody SyncCamReq reqS) {
        // The result is a Set<Integer>, so each integer appears at most once in the response.
        return R.success(syncCamService.syncCam(reqS));
    }

    /**
     * 同步前检查所有机型共享码
     * 下载所有相关模版文件
     * 模版文件检查完毕可能需要进行同步
     */
    @PostMapping("/syncCamMachineTemplate")
    public R<Void> syncCamMachineTemplate(@RequestBody SyncCamReq reqS) {
        // No data is returned, so the caller learns of a failed template check or download only
        // through the service call ending abnormally.
        syncCamService.syncCamMachineTemplate(reqS);
        return R.success();
    }
}
