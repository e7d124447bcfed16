/*
 * Runtime annotation for types. It carries a required value string and a key supplier class, which
 * is DefaultSupplier unless set.
 */
package com.prinono.dentalstation.frame.annotation;

import com.prinono.dentalstation.frame.configreader.ConfigKeySupplier;
import com.prinono.dentalstation.frame.configreader.DefaultSupplier;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @description sys full config 映射配置
 *
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface SysConfigMapper {

    String value();

    // Must be a ConfigKeySupplier subtype, and is read back via reflection at runtime.
    Class<? extends ConfigKeySupplier> keySupplier() default DefaultSupplier.class;

}
