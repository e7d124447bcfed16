/*
 * Receives knife reports through KnivesHandler and forwards them unchanged to
 * CncService.handleSaveKnives, returning true once that call returns; the method's
 * CncSidValidation annotation is given hardwareCode as its value.
 */
package com.prinono.dentalstation.service.impl;

import com.prinono.cnc.networkhandler.handler.KnivesHandler;
import com.prinono.cnc.networkhandler.model.request.KnivesReq;
import com.prinono.dentalstation.frame.annotation.CncSidValidation;
import com.prinono.dentalstation.service.CncService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CncSyncHandlerImpl implements KnivesHandler {

    @Autowired
    private CncService cncService;

    @Override
    @CncSidValidation(value = "hardwareCode")
    public Boolean knives(KnivesReq knivesReq) {
        this.cncService.handleSaveKnives(knivesReq);
        return true;
    }
}
