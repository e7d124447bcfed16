package com.prinono.dentalstation.dao;

import com.prinono.dentalstation.entity.entity.sys.ExoArticulator;
import com.prinono.dentalstation.frame.annotation.SysConfigMapper;
import com.prinono.dentalstation.frame.configreader.ConfigMapper;

import org.springframework.stereotype.Component;

/**
 * Articulator entries, loaded from the JSON file named in the annotation.
 */
@Component
@SysConfigMapper("config/exoArticulator.json")
public class ExoArticulatorMapper extends ConfigMapper<ExoArticulator> {
}
