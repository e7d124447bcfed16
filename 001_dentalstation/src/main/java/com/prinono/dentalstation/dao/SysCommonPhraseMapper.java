/*
 * Looks up one system common phrase among the entries the ConfigMapper base class provides, and
 * hands back a separate copy so a caller can change and save it without touching the shared entry.
 */
package com.prinono.dentalstation.dao;

import com.prinono.dentalstation.entity.entity.mongo.CommonPhrase;
import com.prinono.dentalstation.frame.annotation.SysConfigMapper;
import com.prinono.dentalstation.frame.configreader.ConfigMapper;
import com.prinono.dentalstation.util.BeanCopierUtil;

import java.util.Objects;

import org.springframework.stereotype.Component;

/**
 * System common phrases, loaded from the JSON file named in the annotation. Their ids are negative
 * numbers, which tells them apart from staff phrases.
 */
@Component
@SysConfigMapper("config/sysCommonPhrase.json")
public class SysCommonPhraseMapper extends ConfigMapper<CommonPhrase> {

    /**
     * Returns a copy, since callers store it as a new staff phrase. Null when no entry has the id.
     */
    public CommonPhrase getById(String id) {
        // Matching uses Objects.equals, so a null id returns the first entry whose id is null.
        // With duplicate ids, the first one in getAll order wins.
        return this.getAll().stream().filter(p -> Objects.equals(p.getId(), id)).findFirst()
                .map(p -> BeanCopierUtil.copy(p, CommonPhrase.class)).orElse(null);
    }
}
