/*
 * Exposes the entries of config/designParam.json as DesignParam objects from the mongo entity
 * package, through the inherited ConfigMapper lookups.
 */
package com.prinono.dentalstation.dao;

import com.prinono.dentalstation.entity.entity.mongo.DesignParam;
import com.prinono.dentalstation.frame.annotation.SysConfigMapper;
import com.prinono.dentalstation.frame.configreader.ConfigMapper;

import org.springframework.stereotype.Component;

@Component
@SysConfigMapper("config/designParam.json")
public class DesignParamMapper extends ConfigMapper<DesignParam> {
}
