/*
 * Exposes the entries of config/areaCode.json as AreaCode objects through the inherited
 * ConfigMapper lookups, as a Spring component.
 */
package com.prinono.dentalstation.dao;

import com.prinono.dentalstation.entity.entity.sys.AreaCode;
import com.prinono.dentalstation.frame.annotation.SysConfigMapper;
import com.prinono.dentalstation.frame.configreader.ConfigMapper;

import org.springframework.stereotype.Component;

@Component
@SysConfigMapper("config/areaCode.json")
public class AreaCodeMapper extends ConfigMapper<AreaCode> {
}
