/*
 * Every ten seconds, when Up3dService reports network access, syncs system equipment and then its
 * images through EquipmentService.
 */
package com.prinono.dentalstation.frame.schedule;

import com.prinono.dentalstation.service.EquipmentService;
import com.prinono.dentalstation.service.Up3dService;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class SysEquipmentSchedule {

    @Autowired
    private EquipmentService equipmentService;

    @Autowired
    private Up3dService up3dService;

    @Scheduled(fixedRate = 1000 * 10)
    private void syncSysEquipment() {
        if (!up3dService.hasNet()) {
            log.warn("没有网络，跳过同步系统加工机");
            return;
        }
        // If syncSysEquipment throws, the image sync is skipped for this run and the error is
        // logged only as a warning.
        try {
            equipmentService.syncSysEquipment();
            equipmentService.syncSysEquipmentImg();
        } catch (Exception e) {
            log.warn("同步系统加工机失败：", e);
        }
    }
}
