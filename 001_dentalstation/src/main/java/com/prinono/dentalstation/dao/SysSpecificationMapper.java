package com.prinono.dentalstation.dao;

import com.prinono.dentalstation.entity.entity.mongo.UserMaterialSpecification;
import com.prinono.dentalstation.frame.annotation.SysConfigMapper;
import com.prinono.dentalstation.frame.configreader.ConfigMapper;

import org.springframework.stereotype.Component;

/**
 * System blank specifications, loaded from the JSON file named in the annotation.
 */
@Component
@SysConfigMapper("config/sysSpecification.json")
public class SysSpecificationMapper extends ConfigMapper<UserMaterialSpecification> {
}
