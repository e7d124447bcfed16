/*
 * Reads the StrategyMachineMw list and offers a no-argument initOemInfo call.
 */
package com.prinono.dentalstation.service;

import com.prinono.dentalstation.entity.entity.mongo.strategy.StrategyMachineMw;

import java.util.List;

public interface StrategyMwService {

    List<StrategyMachineMw> getStrategyMachineMws();

    void initOemInfo();
}
