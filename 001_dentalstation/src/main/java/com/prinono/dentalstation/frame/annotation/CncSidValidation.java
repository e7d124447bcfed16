/*
 * Runtime method annotation whose value() names the property of the method's first argument that
 * holds the machine sid.
 */
package com.prinono.dentalstation.frame.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * cnc数据验证，验证请求的加工机sid信息
 *
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface CncSidValidation {

    String value();

}
