/*
 * Lists every jig head retention ring record stored for one machine id; any other access goes
 * through the inherited generic calls.
 */
package com.prinono.dentalstation.repository;

import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.dentalstation.entity.entity.mongo.strategy.JigHeadRetentionRing;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class JigHeadRetentionRingRepository extends ServiceImpl<JigHeadRetentionRing> {
    public List<JigHeadRetentionRing> getByMachineId(Integer machineId) {
        return lambdaQuery().eq(JigHeadRetentionRing::getMachineId, machineId).list();
    }
}
