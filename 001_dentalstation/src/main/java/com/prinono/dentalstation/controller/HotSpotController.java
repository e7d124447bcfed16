/*
 * Hotspot endpoints that read and update this station's own HotSpot record, list the connected
 * clients, and drop one of them by staff id. Every call goes to HotSpotService, and
 * @NoRequireLogin on the class leaves all four open without a login.
 */
package com.prinono.dentalstation.controller;

import com.prinono.dentalstation.entity.entity.mongo.HotSpot;
import com.prinono.dentalstation.entity.response.ConnectedHotSpotResp;
import com.prinono.dentalstation.frame.annotation.NoRequireLogin;
import com.prinono.dentalstation.frame.model.R;
import com.prinono.dentalstation.service.HotSpotService;

import java.util.List;

import javax.websocket.server.PathParam;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/hotSpot")
@NoRequireLogin
public class HotSpotController {
    @Autowired
    private HotSpotService hotSpotService;

    @GetMapping("/getMyHotSpot")
    public R<HotSpot> getMyHotSpot(){
        return R.success(hotSpotService.getMyHotSpot());
    }

    @PostMapping("/updateMyHotSpot")
    public R<Void> updateMyHotSpot(@RequestBody HotSpot hotSpot) {
        hotSpotService.updateMyHotSpot(hotSpot);
        return R.success();
    }

    @GetMapping("/getConnectedList")
    public R<List<ConnectedHotSpotResp>> getConnectedList() {
        return R.success(hotSpotService.getConnectedList());
    }

    @PostMapping("/activeDisConnect")
    public R<Void> activeDisConnect(@PathParam("staffId") String staffId) {
        hotSpotService.activeDisConnect(staffId);
        return R.success();
    }
}
