/*
 * Stores one translation, found by type code, message code and language, with the translated text
 * kept in value.
 */
package com.prinono.dentalstation.entity.entity.mongo;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;

import lombok.Data;

/**
 * 国际化翻译
 */
@Data
public class International {

    @ID(type = IdTypeEnum.AUTO)
    private String id;
    /**
     * I18nTypeEnum 的 code
     */
    private Integer type;
    private String code;
    private String language;
    private String value;
}
