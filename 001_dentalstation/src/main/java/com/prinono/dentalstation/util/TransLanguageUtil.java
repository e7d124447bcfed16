/*
 * Converts between system language codes such as "zh-cn" and the application's language names such
 * as "Chinese", in both directions, through a private enum table. Input that matches no entry
 * falls back to DEFAULT.
 */
package com.prinono.dentalstation.util;

public class TransLanguageUtil {

    /**
     * 系统语言码与软件语言名的对照，区分大小写
     */
    private enum LangEnum {
        ZH("zh", "Chinese"),
        ZH_CH("zh-cn", "Chinese"),
        ZH_TW("zh-tw", "Chinese_traditional"),
        EN("en", "English"),
        RUSSIAN("ru-ru", "Russian"),
        SPANISH("es-es", "Spanish"),
        PORTUGUESE("pt-pt", "Portuguese"), //葡萄牙语
        KOREAN("ko-kr", "Korean"),//韩语
        JAPANESE("ja-jp", "Japanese"),//日语
        ITALIAN("it-it", "Italian"),//意大利语
        GERMAN("de-de", "German"),//德语
        FRENCH("fr-fr", "French"), //法语
        TURKEY("tr-tr", "Turkce"),//土耳其语
        /**
         * DEFAULT is the fallback for both lookups, so unmatched input maps to "Chinese" one way
         * and "default" the other.
         */
        DEFAULT("default", "Chinese");//默认中文

        private final String systemCode;
        private final String softCode;

        LangEnum(String systemCode, String softCode) {
            this.systemCode = systemCode;
            this.softCode = softCode;
        }

        /**
         * The match is exact and case-sensitive, and the first constant in declaration order wins.
         * For example, "ZH-CN" or null falls to DEFAULT and yields "Chinese".
         */
        private static LangEnum getBySystem(String systemCode) {
            for (LangEnum langEnum : LangEnum.values()) {
                if (langEnum.systemCode.equals(systemCode)) {
                    return langEnum;
                }
            }
            return LangEnum.DEFAULT;
        }

        /**
         * Several constants share "Chinese", so a reverse lookup of "Chinese" stops at ZH and
         * returns "zh", never "zh-cn". An unknown name returns "default".
         */
        private static LangEnum getBySoft(String softCode) {
            for (LangEnum langEnum : LangEnum.values()) {
                if (langEnum.softCode.equals(softCode)) {
                    return langEnum;
                }
            }
            return LangEnum.DEFAULT;
        }
    }

    /**
     * 语言非标准转换
     *
     * @param language /
     * @return /
     */
    public static String languageTrans(String language) {
        return LangEnum.getBySystem(language).softCode;
    }

    /**
     * 语言非标准反转换
     *
     * @param language /
     * @return /
     */
    public static String languageTransRevert(String language) {
        return LangEnum.getBySoft(language).systemCode;
    }

}
