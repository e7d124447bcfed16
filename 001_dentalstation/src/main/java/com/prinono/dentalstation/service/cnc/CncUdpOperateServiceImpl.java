/*
 * Discovers CNC machines on the local network over UDP and changes their mode. scanCnc reads the
 * local addresses stored by setLocalAddr, falling back to the wildcard address when none are
 * stored, and collects replies through the UDP sender. It then drops duplicate replies, adds a
 * catalog image URL to each equipment entry, removes machines left with no equipment and marks
 * those the web socket service reports online. connectCnc and switchMode send the same mode-switch
 * request, which carries this host's name and server port; they differ in how a missing reply is
 * reported.
 */
package com.prinono.dentalstation.service.cnc;

import com.prinono.cnc.networkhandler.model.dto.CncScanEquipmentDto;
import com.prinono.cnc.networkhandler.model.response.CncScanRes;
import com.prinono.cnc.networkhandler.model.response.SwitchModeResp;
import com.prinono.cnc.networkhandler.operation.UDPSendService;
import com.prinono.cnc.networkhandler.packet.exception.NoUDPResponseException;
import com.prinono.dentalstation.entity.dto.CncUdpScanDto;
import com.prinono.dentalstation.entity.dto.CncUdpScanEquipmentDto;
import com.prinono.dentalstation.entity.entity.mongo.OnlineSysEquipment;
import com.prinono.dentalstation.entity.request.ConnectCncReq;
import com.prinono.dentalstation.frame.config.MinioConfig;
import com.prinono.dentalstation.frame.model.GlobalException;
import com.prinono.dentalstation.frame.model.SecurityContext;
import com.prinono.dentalstation.frame.model.StateCode;
import com.prinono.dentalstation.repository.OnlineSysEquipmentRepository;
import com.prinono.dentalstation.service.CncUdpOperateService;
import com.prinono.dentalstation.service.CncWebSocketService;
import com.prinono.dentalstation.util.BeanCopierUtil;
import com.prinono.dentalstation.util.NetUtil;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

@Slf4j
@Service
/**
 * UDP 扫描，广播接收回应的数据包
 */
public class CncUdpOperateServiceImpl implements CncUdpOperateService {

    /**
     * scan cnc 使用，本机ip地址
     */
    private final AtomicReference<List<InetAddress>> localIpsReference = new AtomicReference<>(new ArrayList<>());

    @Autowired
    private UDPSendService udpSendService;

    @Autowired
    private ServerProperties serverProperties;

    @Autowired
    private CncWebSocketService cncWebSocketService;

    @Autowired
    private OnlineSysEquipmentRepository onlineSysEquipmentRepository;

    @Autowired
    private MinioConfig minioConfig;

    @Override
    public void setLocalAddr(List<InetAddress> list) {
        // The caller's list is stored as is, without a copy.
        localIpsReference.set(list);
    }

    /**
     * 扫描在线cnc
     */
    @Override
    public List<CncUdpScanDto> scanCnc(int timeout) {
        List<InetAddress> addresses = localIpsReference.get();
        if (addresses.isEmpty()) {
            log.warn("没有识别到本机地址，使用AnyAddress");
            addresses = Collections.singletonList(getAnyAddress());
        }
        log.info("scan cnc by local addresses: {}", addresses);
        List<CncScanRes> list = udpSendService.scanCnc(addresses, timeout);
        log.info("scan cnc results: {}", list);
        // A machine is removed when its equipment list ends up empty, either because none was
        // reported or because every item had status "5".
        List<CncUdpScanDto> result = buildCncUdpScanDto(list).stream().filter(c -> !c.getEquipments().isEmpty()).collect(
                Collectors.toList());
        // Flags are set after filtering, so the web socket service is only asked about machines
        // that are returned.
        setIsConnectedLocal(result);
        return result;
    }

    private void setIsConnectedLocal(List<CncUdpScanDto> result) {
        for (CncUdpScanDto dto : result) {
            dto.setIsConnectedLocal(cncWebSocketService.isOnline(dto.getCncMark()));
        }
    }

    /**
     * 切换模式为3，等待1000毫秒；无响应时抛出连接超时
     */
    @Override
    public SwitchModeResp connectCnc(ConnectCncReq req) {
        String localName = NetUtil.getLocalName();
        Integer localPort = serverProperties.getPort();
        try {
            // NoUDPResponseException becomes a GlobalException with a timeout state code, so
            // callers get an error rather than null.
            return udpSendService.switchMode(req.getIp(), localName, localPort, 3, 1000);
        } catch (NoUDPResponseException e) {
            log.error("连接cnc没有获取到响应: ", e);
            throw GlobalException.except(StateCode.CNC_UDP_CONNECT_TIMEOUT);
        }
    }

    @Override
    public SwitchModeResp switchMode(String cncIp, int newModel) {
        String localName = NetUtil.getLocalName();
        Integer localPort = serverProperties.getPort();
        try {
            return udpSendService.switchMode(cncIp, localName, localPort, newModel, 1000);
        } catch (NoUDPResponseException e) {
            log.error("连接cnc没有获取到响应: ", e);
            // Unlike connectCnc, a missing reply returns null, so callers must check for null.
            return null;
        }
    }

    /**
     * Keeps the first reply for each IP and for each cncMark, skipping any reply whose IP or mark
     * was already taken. Example: replies (A, m1), (A, m2), (B, m1) produce only the entry for (A,
     * m1).
     */
    private List<CncUdpScanDto> buildCncUdpScanDto(List<CncScanRes> list) {
        List<CncUdpScanDto> result = new ArrayList<>();
        Set<String> ips = new HashSet<>();
        Set<String> cncMarks = new HashSet<>();
        for (CncScanRes cncScanRes : list) {
            // 去重
            if (!ips.contains(cncScanRes.getIp())) {
                if (!cncMarks.contains(cncScanRes.getCnc().getCncMark())) {
                    CncUdpScanDto dto = new CncUdpScanDto();
                    dto.setIp(cncScanRes.getIp());
                    dto.setPort(cncScanRes.getPort());
                    dto.setHostname(cncScanRes.getCnc().getId());
                    dto.setConnectedHostname(cncScanRes.getCnc().getRid());
                    dto.setCncMark(cncScanRes.getCnc().getCncMark());
                    dto.setType(cncScanRes.getCnc().getType());
                    dto.setVer(cncScanRes.getCnc().getVer());
                    if (CollectionUtils.isEmpty(cncScanRes.getCnc().getEquipments())) {
                        dto.setEquipments(Collections.emptyList());
                    }
                    else {
                        // Items with status "5" are dropped before they are matched against the
                        // catalog.
                        List<CncScanEquipmentDto> equipments
                                = cncScanRes.getCnc().getEquipments().stream().filter(e -> !"5".equals(e.getStatus()))
                                .collect(Collectors.toList());
                        dto.setEquipments(buildEquipments(equipments));
                    }
                    result.add(dto);
                    // Both keys are recorded only after the entry is added, so a skipped reply
                    // reserves neither its IP nor its mark.
                    ips.add(cncScanRes.getIp());
                    cncMarks.add(cncScanRes.getCnc().getCncMark());
                }
            }
        }
        return result;
    }

    private List<CncUdpScanEquipmentDto> buildEquipments(List<CncScanEquipmentDto> equipments) {
        // The full catalog is loaded again for each machine that has equipment.
        List<OnlineSysEquipment> sysEquipments = onlineSysEquipmentRepository.list();
        return equipments.stream().map(e -> {
            CncUdpScanEquipmentDto copy = BeanCopierUtil.copy(e, CncUdpScanEquipmentDto.class);
            // Each sub-model is cut at its last "-", so "X1-2" becomes "X1"; a scanned item
            // matches when the catalog prefix contains its prefix. A value without "-" matches
            // nothing.
            List<OnlineSysEquipment> collect = sysEquipments.stream()
                    .filter(a -> a.getSubModel().contains("-") && e.getSubModel().contains("-"))
                    .filter(a -> a.getSubModel().substring(0, a.getSubModel().lastIndexOf("-"))
                            .contains(e.getSubModel().substring(0, e.getSubModel().lastIndexOf("-"))))
                    .collect(Collectors.toList());
            // When several catalog rows match, the first in repository order supplies localImg.
            // When none match, this method does not set img.
            if (!ObjectUtils.isEmpty(collect)) {
                copy.setImg("http://" + SecurityContext.getLocalIP() + ":" + minioConfig.getPort() + "/" + minioConfig.getBucket() + "/" + collect.getFirst().getLocalImg());
            }
            return copy;
        }).collect(Collectors.toList());
    }

    /**
     * A literal IP address is parsed without a name lookup. The checked UnknownHostException is
     * rethrown unchecked, so scanCnc does not need to declare it.
     */
    private InetAddress getAnyAddress() {
        try {
            return InetAddress.getByName("0.0.0.0");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
