/*
 * Exposes the message handling inherited from CncMessageMobileDispatcher as a Spring REST
 * controller marked as needing no login, with the dispatcher's EquipmentHandler supplied by
 * Spring.
 */
package com.prinono.dentalstation.controller;

import com.prinono.cnc.networkhandler.dispatcher.CncMessageMobileDispatcher;
import com.prinono.cnc.networkhandler.handler.EquipmentHandler;
import com.prinono.dentalstation.frame.annotation.NoRequireLogin;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RestController;

/**
 * 移动端cloud
 */
@RestController
@NoRequireLogin
public class CncMobileCloudController extends CncMessageMobileDispatcher {

    /**
     * The override exists only to carry Autowired, so Spring injects the EquipmentHandler through
     * this setter, which hands it to the inherited dispatcher.
     */
    @Autowired
    @Override
    protected void setEquipmentHandler(EquipmentHandler equipmentHandler) {
        super.setEquipmentHandler(equipmentHandler);
    }

}
