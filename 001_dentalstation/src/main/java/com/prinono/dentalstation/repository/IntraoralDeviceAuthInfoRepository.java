/*
 * Creates a device authorization record for a CPU id when none exists yet. The other calls look a
 * record up by CPU id or by serial number, and set its submit-apply flag by record id.
 */
package com.prinono.dentalstation.repository;

import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.dentalstation.entity.entity.mongo.IntraoralDeviceAuthInfo;

import org.springframework.stereotype.Repository;

/**
 * 口内设备授权表
 */
@Repository
public class IntraoralDeviceAuthInfoRepository extends ServiceImpl<IntraoralDeviceAuthInfo> {

  public void initDeviceInfo(String cpuId) {
    IntraoralDeviceAuthInfo one = lambdaQuery()
        .eq(IntraoralDeviceAuthInfo::getCpuId, cpuId)
        .one();
    if (one != null) {
      // 已有该 cpuId 的记录则不再初始化
      return;
    }

    // New records start with isSubmitApply false and syncTime -1; the serial number is left unset
    // here.
    IntraoralDeviceAuthInfo info = new IntraoralDeviceAuthInfo();
    info.setIsSubmitApply(false);
    info.setCpuId(cpuId);
    info.setSyncTime(-1L);

    save(info);
  }

  public IntraoralDeviceAuthInfo getByCpuId(String cpuId) {
    return lambdaQuery()
        .eq(IntraoralDeviceAuthInfo::getCpuId, cpuId)
        .one();
  }

  public IntraoralDeviceAuthInfo getBySn(String bmSn) {
    return lambdaQuery()
        .eq(IntraoralDeviceAuthInfo::getSn, bmSn)
        .one();
  }

  /**
   * Matches by record id, not CPU id, and changes only the flag.
   */
  public void updateSubmitApplyStatus(String id, boolean isSubmitApply) {
    lambdaUpdate()
        .set(IntraoralDeviceAuthInfo::getIsSubmitApply, isSubmitApply)
        .eq(IntraoralDeviceAuthInfo::getId, id)
        .update();
  }
}
