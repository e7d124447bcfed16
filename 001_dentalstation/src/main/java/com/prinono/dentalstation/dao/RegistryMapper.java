/*
 * Serves Registry entries from config/registry.json and finds one by product type.
 */
package com.prinono.dentalstation.dao;

import com.prinono.dentalstation.entity.entity.sys.Registry;
import com.prinono.dentalstation.frame.annotation.SysConfigMapper;
import com.prinono.dentalstation.frame.configreader.ConfigMapper;

import org.springframework.stereotype.Component;

@Component
@SysConfigMapper("config/registry.json")
public class RegistryMapper extends ConfigMapper<Registry> {

    public Registry getByType(Integer type) {
        // productType is compared with equals, so a null type finds nothing and null is returned.
        return this.getAll().stream().filter(r -> r.getProductType().equals(type)).findAny().orElse(null);
    }
}
