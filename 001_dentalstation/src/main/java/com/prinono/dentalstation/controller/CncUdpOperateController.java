/*
 * Provides two endpoints under /cncUdpOperate, both delegating to CncUdpOperateService. One scans
 * for milling machines and returns the list of CncUdpScanDto results. The other connects to the
 * machine named in ConnectCncReq and returns the networking library's SwitchModeResp. Both wrap
 * their results in R.success.
 */
package com.prinono.dentalstation.controller;

import com.prinono.cnc.networkhandler.model.response.SwitchModeResp;
import com.prinono.dentalstation.entity.dto.CncUdpScanDto;
import com.prinono.dentalstation.entity.request.ConnectCncReq;
import com.prinono.dentalstation.frame.model.R;
import com.prinono.dentalstation.service.CncUdpOperateService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * udp操作
 */
@RestController
@RequestMapping("/cncUdpOperate")
public class CncUdpOperateController {

    @Autowired
    private CncUdpOperateService cncUdpOperateService;

    /**
     * 扫描铣床
     * @param delay 入参
     */
    @GetMapping("/scanCnc")
    public R<List<CncUdpScanDto>> scanCnc(int delay) {
        // delay has no annotation, so Spring binds it from the query parameter of the same name
        // and passes it to scanCnc unchanged.
        return R.success(cncUdpOperateService.scanCnc(delay));
    }

    /**
     * 连接铣床
     * @param req 入参
     */
    @PostMapping("/connectCnc")
    public R<SwitchModeResp> connectCnc(@RequestBody ConnectCncReq req) {
        // The SwitchModeResp comes from the networking library and is returned as the data of a
        // success response.
        return R.success(cncUdpOperateService.connectCnc(req));
    }

}
