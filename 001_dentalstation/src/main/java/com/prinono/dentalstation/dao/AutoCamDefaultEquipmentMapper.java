/*
 * Supplies the AutoCam default equipment record as AutoCamDefaultEquipment, read through
 * ConfigMapper from the source that FileConfigKeySupplier resolves for the
 * config.autoCamDefaultEquipment key.
 */
package com.prinono.dentalstation.dao;

import com.prinono.dentalstation.entity.entity.sys.AutoCamDefaultEquipment;
import com.prinono.dentalstation.frame.annotation.SysConfigMapper;
import com.prinono.dentalstation.frame.configreader.ConfigMapper;
import com.prinono.dentalstation.frame.configreader.FileConfigKeySupplier;

import org.springframework.stereotype.Component;

@Component
@SysConfigMapper(value = "config.autoCamDefaultEquipment", keySupplier = FileConfigKeySupplier.class)
public class AutoCamDefaultEquipmentMapper extends ConfigMapper<AutoCamDefaultEquipment> {

    /**
     * Returns the first loaded entry; get(0) throws IndexOutOfBoundsException when nothing is
     * loaded.
     */
    public AutoCamDefaultEquipment getAutoCamDefaultEquipment() {
        return this.getAll().get(0);
    }
}
