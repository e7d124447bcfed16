/*
 * Gives access to the StrategyCompany record loaded under the config.strategyCompany key, and
 * reads the OEM user id from FileConfig properties.
 */
package com.prinono.dentalstation.dao;

import com.prinono.dentalstation.entity.entity.sys.StrategyCompany;
import com.prinono.dentalstation.entity.enums.OemInfoEnum;
import com.prinono.dentalstation.frame.annotation.SysConfigMapper;
import com.prinono.dentalstation.frame.configreader.ConfigMapper;
import com.prinono.dentalstation.frame.configreader.FileConfigKeySupplier;
import com.prinono.dentalstation.frame.fileconfig.FileConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.springframework.stereotype.Component;

@Component
@SysConfigMapper(value = "config.strategyCompany", keySupplier = FileConfigKeySupplier.class)
public class StrategyCompanyMapper extends ConfigMapper<StrategyCompany> {

    public StrategyCompany getStrategyCompany() {
        // List.getFirst throws NoSuchElementException when nothing is loaded.
        return this.getAll().getFirst();
    }

    /**
     * 从文件配置中读取OEM用户ID，以"userId"为键返回
     */
    public Map<String, Integer> getCompanyType() {
        Properties config = FileConfig.getConfig();
        String userId = config.getProperty(OemInfoEnum.OEM_USER_ID.msg);
        Map<String, Integer> map = new HashMap<>();
        // Integer.valueOf throws NumberFormatException if the configured user id is absent or not
        // a whole number; a value of "42" gives the map {userId=42}.
        map.put("userId",Integer.valueOf(userId));
        return map;
    }
}
