/*
 * Exposes the entries of config/country.json as Country objects through the inherited ConfigMapper
 * lookups, as a Spring component.
 */
package com.prinono.dentalstation.dao;

import com.prinono.dentalstation.entity.entity.sys.Country;
import com.prinono.dentalstation.frame.annotation.SysConfigMapper;
import com.prinono.dentalstation.frame.configreader.ConfigMapper;

import org.springframework.stereotype.Component;

@Component
@SysConfigMapper("config/country.json")
public class CountryMapper extends ConfigMapper<Country> {
}
