/*
 * Exposes the entries of config/baseColor.json as BaseColor objects through the inherited
 * ConfigMapper lookups, as a Spring component.
 */
package com.prinono.dentalstation.dao;

import com.prinono.dentalstation.entity.entity.sys.BaseColor;
import com.prinono.dentalstation.frame.annotation.SysConfigMapper;
import com.prinono.dentalstation.frame.configreader.ConfigMapper;

import org.springframework.stereotype.Component;

@Component
@SysConfigMapper("config/baseColor.json")
public class BaseColorMapper extends ConfigMapper<BaseColor> {
}
