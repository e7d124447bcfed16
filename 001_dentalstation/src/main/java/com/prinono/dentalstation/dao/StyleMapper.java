/*
 * Exposes the entries of config/style.json as Style objects through the inherited ConfigMapper
 * lookups, as a Spring component.
 */
package com.prinono.dentalstation.dao;

import com.prinono.dentalstation.entity.entity.sys.Style;
import com.prinono.dentalstation.frame.annotation.SysConfigMapper;
import com.prinono.dentalstation.frame.configreader.ConfigMapper;

import org.springframework.stereotype.Component;

@Component
@SysConfigMapper("config/style.json")
public class StyleMapper extends ConfigMapper<Style> {
}
