/*
 * Gives StrategyMachineMw records the inherited ServiceImpl operations, with no custom queries
 * added.
 */
package com.prinono.dentalstation.repository;

import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.dentalstation.entity.entity.mongo.strategy.StrategyMachineMw;

import org.springframework.stereotype.Repository;

@Repository
public class StrategyMwRepository extends ServiceImpl<StrategyMachineMw> {

}
