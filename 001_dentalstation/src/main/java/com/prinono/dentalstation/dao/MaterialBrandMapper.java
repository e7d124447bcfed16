/*
 * Provides MaterialBrand records loaded through ConfigMapper under the config.materialBrand key,
 * and chooses which set to return from the OEM version in FileConfig. For any version other than
 * the MW value, getUsableNew returns the common-use entries of the loaded list; for MW it parses
 * config/materialBrand.json from the outer file path with fastjson instead.
 */
package com.prinono.dentalstation.dao;

import com.alibaba.fastjson.JSON;
import com.prinono.dentalstation.entity.entity.sys.MaterialBrand;
import com.prinono.dentalstation.entity.enums.OemInfoEnum;
import com.prinono.dentalstation.frame.annotation.SysConfigMapper;
import com.prinono.dentalstation.frame.configreader.ConfigMapper;
import com.prinono.dentalstation.frame.configreader.FileConfigKeySupplier;
import com.prinono.dentalstation.frame.fileconfig.FileConfig;
import com.prinono.dentalstation.util.ResourceUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Component
@SysConfigMapper(value = "config.materialBrand", keySupplier = FileConfigKeySupplier.class)
@Slf4j
public class MaterialBrandMapper extends ConfigMapper<MaterialBrand> {

    /**
     * Keeps only entries whose isCommonUse flag is true.
     */
    public List<MaterialBrand> getUsable() {
        return getAll().stream()
            .filter(MaterialBrand::getIsCommonUse)
            .collect(Collectors.toList());
    }


    public List<MaterialBrand> getUsableNew() {

        Properties config = FileConfig.getConfig();
        String version = config.getProperty(OemInfoEnum.OEM_VERSION.msg);
        // The check ignores case, so any casing of the MW value takes the external-file path
        // below.
        if (!version.equalsIgnoreCase(OemInfoEnum.MW.msg)) {
            return getUsable();
        }
        // 从外部路径加载文件
        String materialBrandPath = ResourceUtils.getOuterFilePath("config/materialBrand.json");
        File materialBrand = new File(materialBrandPath);
        // A missing file yields an empty list, not the common-use fallback.
        if (!materialBrand.exists()) {
            log.info("路径不存在: {}", materialBrandPath);
            return new ArrayList<>();
        }

        // 读取文件内容并转为 JSON 数组
        try {
            String content = new String(Files.readAllBytes(materialBrand.toPath()));
            // Entries parsed from the file are returned as they are, without the isCommonUse
            // filter.
            return JSON.parseArray(content, MaterialBrand.class);
        } catch (IOException e) {
            log.error("config/materialBrand.json,读取文件错误");
        }
        // Reached only when reading fails; the error is logged and an empty list is returned.
        return new ArrayList<>();
    }
}
