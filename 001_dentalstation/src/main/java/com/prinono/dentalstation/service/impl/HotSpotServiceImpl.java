/*
 * Holds the single local hot-spot record, which decides whether this machine accepts client
 * connections, and reports which staff clients are connected over WebSocket. initData creates the
 * record once, named after the local host and not connectable. getMyHotSpot reads whatever single
 * record the repository query returns. updateMyHotSpot saves changes and passes the connectable
 * flag to the server-finder service. When connectability is switched off, it pushes a disconnect
 * message to each client that getConnectedList finds in the WebSocket session map.
 */
package com.prinono.dentalstation.service.impl;

import com.prinono.dentalstation.entity.entity.mongo.HotSpot;
import com.prinono.dentalstation.entity.entity.mongo.Staff;
import com.prinono.dentalstation.entity.response.ConnectedHotSpotResp;
import com.prinono.dentalstation.frame.websocket.client.StaffClient;
import com.prinono.dentalstation.frame.websocket.message.MessageType;
import com.prinono.dentalstation.repository.HotSpotRepository;
import com.prinono.dentalstation.service.HotSpotService;
import com.prinono.dentalstation.service.MessageWebSocketService;
import com.prinono.dentalstation.service.ServerFinderService;
import com.prinono.dentalstation.service.StaffService;
import com.prinono.dentalstation.util.NetUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;

@Slf4j
@Service
public class HotSpotServiceImpl implements HotSpotService {

    @Autowired
    private HotSpotRepository hotSpotRepository;
    @Autowired
    private StaffService staffService;
    @Autowired
    private ServerFinderService serverFinderService;
    @Autowired
    private MessageWebSocketService messageWebSocketService;

    @Override
    public void initData() {
        // Returns early when a record already exists, so repeated startup calls never create a
        // second one; getMyHotSpot relies on there being only one record.
        if (!ObjectUtils.isEmpty(getMyHotSpot())) {
            return;
        }
        HotSpot hotSpot = new HotSpot();
        hotSpot.setName(NetUtil.getLocalName());
        // A freshly created hot spot starts out not accepting connections.
        hotSpot.setIsConnectable(false);
        hotSpotRepository.save(hotSpot);
    }

    @Override
    public HotSpot getMyHotSpot() {
        return hotSpotRepository.lambdaQuery().one();
    }

    @Override
    public void updateMyHotSpot(HotSpot hotSpot) {
        // Read before updateById so the stored name and flag can be compared with the incoming
        // ones.
        HotSpot oldHotSpot = getMyHotSpot();
        hotSpotRepository.updateById(hotSpot);
        // The finder service is told the flag on every update, even when it did not change.
        serverFinderService.setSever(hotSpot.getIsConnectable());
        if (!StringUtils.equals(hotSpot.getName(), oldHotSpot.getName())) {
            // Runs only when the name changed, including a change to or from null.
            serverFinderService.removeCallbackData();
        }
        // Fires only on a true-to-false change. Old true with new false sends disconnects; old
        // false with new false does nothing; switching on never disconnects anyone.
        if (!oldHotSpot.getIsConnectable().equals(hotSpot.getIsConnectable()) && !hotSpot.getIsConnectable()) {
            // 发送主动断开链接的消息给客户端（强制断开）
            List<ConnectedHotSpotResp> connectedList = getConnectedList();
            // Each connected staff id gets HOT_SPOT_DISCONNECTED through activeDisConnect.
            connectedList.forEach(e -> activeDisConnect(e.getStaffId()));
        }
    }

    @Override
    public List<ConnectedHotSpotResp> getConnectedList() {
        // Keys are staff ids and each StaffClient supplies the client IP.
        Map<String, StaffClient> sessionMap = messageWebSocketService.getSessionMap();
        // A null or empty session map gives an empty list and skips the staff lookup entirely.
        if (ObjectUtils.isEmpty(sessionMap)) {
            return new ArrayList<>();
        }
        List<ConnectedHotSpotResp> connectedHotSpotRespLists = new ArrayList<>();
        for (Map.Entry<String, StaffClient> entry : sessionMap.entrySet()) {
            ConnectedHotSpotResp connectedHotSpotResp = new ConnectedHotSpotResp();
            connectedHotSpotResp.setStaffId(entry.getKey());
            connectedHotSpotResp.setClientIp(entry.getValue().getIp());
            connectedHotSpotRespLists.add(connectedHotSpotResp);
        }
        Set<String> staffIds = connectedHotSpotRespLists.stream()
                .map(ConnectedHotSpotResp::getStaffId).collect(Collectors.toSet());
        // One batched lookup for all connected ids rather than one query per session.
        List<Staff> staffList = staffService.getByIds(staffIds);
        Map<String, String> staffNameMap = staffList.stream()
                .collect(Collectors.toMap(Staff::getId, Staff::getStaffName));
        // A session whose staff id has no matching Staff record keeps a null name.
        connectedHotSpotRespLists.forEach(e -> e.setStaffName(staffNameMap.get(e.getStaffId())));
        return connectedHotSpotRespLists;
    }

    @Override
    public void activeDisConnect(String staffId) {
        messageWebSocketService.push(staffId, MessageType.HOT_SPOT_DISCONNECTED);
    }
}
