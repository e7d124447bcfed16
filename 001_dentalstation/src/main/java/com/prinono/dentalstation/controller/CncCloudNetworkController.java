/*
 * Registers CncLocalAreaNetworkDispatcher as a REST controller and injects its single
 * LocalAreaNetworkHandler through an overriding setter that carries @Autowired and forwards to
 * super.
 */
package com.prinono.dentalstation.controller;

import com.prinono.cnc.networkhandler.dispatcher.CncLocalAreaNetworkDispatcher;
import com.prinono.cnc.networkhandler.handler.LocalAreaNetworkHandler;
import com.prinono.dentalstation.frame.annotation.NoRequireLogin;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RestController;

@RestController
@NoRequireLogin
public class CncCloudNetworkController extends CncLocalAreaNetworkDispatcher {
  @Override
  @Autowired
  protected void setLocalAreaNetworkHandler(LocalAreaNetworkHandler localAreaNetworkHandler) {
    super.setLocalAreaNetworkHandler(localAreaNetworkHandler);
  }
}
