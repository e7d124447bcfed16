/*
 * Looks up translated text in the International collection by type code, text code and language.
 * The language comes from SecurityContext unless the caller passes one. Single lookups return null
 * when nothing matches. The batch lookup returns a code-to-value map, and translationFallback
 * substitutes the code itself for a missing or blank translation. initData inserts nothing.
 */
package com.prinono.dentalstation.service.impl;

import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.dentalstation.entity.entity.mongo.International;
import com.prinono.dentalstation.entity.enums.I18nTypeEnum;
import com.prinono.dentalstation.frame.model.SecurityContext;
import com.prinono.dentalstation.service.I18nService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Slf4j
@Service
public class I18nServiceImpl extends ServiceImpl<International> implements I18nService {

    @Autowired
    private MongoTemplate mongoTemplate;

    @Override
    public void initData() {

    }

    @Override
    public String translation(I18nTypeEnum type, String code) {
        // Delegates to the three-argument form using the current request language.
        return translation(type, code, SecurityContext.getLanguage());
    }

    @Override
    public String translation(I18nTypeEnum type, String code, String language) {
        // one() expects at most one row for the combined type, code and language filter.
        International international = lambdaQuery()
                .eq(International::getType, type.code)
                .eq(International::getCode, code)
                .eq(International::getLanguage, language)
                .one();

        return international != null ? international.getValue() : null;
    }

    @Override
    public Map<String, String> translation(I18nTypeEnum type, Set<String> codes) {
        // The code set is copied into a list for the in-filter; codes without a row in the current
        // language are simply absent from the returned map.
        List<International> list = lambdaQuery().eq(International::getType, type.code)
                .in(International::getCode, new ArrayList<>(codes))
                .eq(International::getLanguage, SecurityContext.getLanguage())
                .list();
        return list.stream().collect(Collectors.toMap(International::getCode, International::getValue));
    }

    @Override
    public String translationFallback(I18nTypeEnum type, String code) {
        String translation = translation(type, code, SecurityContext.getLanguage());
        // For example, code "X" with no row, or with a whitespace-only value, returns "X" itself.
        return StringUtils.hasText(translation) ? translation : code;
    }
}
