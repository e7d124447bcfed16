/*
 * Declares translation lookup over International records, keyed by an I18nTypeEnum and a String
 * key, with initData for seeding and a fallback variant.
 */
package com.prinono.dentalstation.service;

import com.anwen.mongo.service.IService;
import com.prinono.dentalstation.entity.entity.mongo.International;
import com.prinono.dentalstation.entity.enums.I18nTypeEnum;

import java.util.Map;
import java.util.Set;

public interface I18nService extends IService<International> {

    void initData();

    /**
     * 根据语言类型和key获取翻译
     */
    String translation(I18nTypeEnum i18nTypeEnum, String key);

    /**
     * Overload that supplies a defaultValue for the result when the key has no translation.
     */
    String translation(I18nTypeEnum i18nTypeEnum, String key, String defaultValue);

    /**
     * Batch form that translates a set of keys into a key-to-text map in one call.
     */
    Map<String, String> translation(I18nTypeEnum i18nTypeEnum, Set<String> keys);

    /**
     * 翻译，在上下文中如果没有，就去系统默认的数据库获取
     */
    String translationFallback(I18nTypeEnum type, String key);
}
