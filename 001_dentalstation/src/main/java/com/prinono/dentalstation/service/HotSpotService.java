/*
 * Declares access to the own HotSpot settings (seed, read, update), plus listing connected clients
 * and disconnecting one by a MAC address string.
 */
package com.prinono.dentalstation.service;

import com.prinono.dentalstation.entity.entity.mongo.HotSpot;
import com.prinono.dentalstation.entity.response.ConnectedHotSpotResp;

import java.util.List;

public interface HotSpotService {

    void initData();

    HotSpot getMyHotSpot();

    void updateMyHotSpot(HotSpot config);

    List<ConnectedHotSpotResp> getConnectedList();

    void activeDisConnect(String mac);
}
