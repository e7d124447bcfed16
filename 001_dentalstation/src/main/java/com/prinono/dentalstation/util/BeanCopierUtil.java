/*
 * Copies beans into a new instance, onto an existing instance, or element by element into a new
 * list, always through Hutool's bean copier with one shared set of options. copyList calls the
 * single-object copy for each element, so all three paths follow the same case and error rules.
 */
package com.prinono.dentalstation.util;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.bean.copier.CopyOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Copies properties of the same name between beans, whatever the case of a field's first letter
 * (a field "Name" is the property "name" of its getter and setter). Values are converted to the target property's
 * type where they can be (nested beans and lists of beans included); a value that cannot be
 * converted leaves the target property null.
 */
public class BeanCopierUtil {

    /**
     * A null source gives null.
     */
    public static <T> T copy(Object source, Class<T> targetClass) {
        if (source == null) {
            return null;
        }
        return BeanUtil.toBean(source, targetClass, options());
    }

    /**
     * Copies onto an existing target and returns it. A null source leaves the target as it is.
     */
    public static <T> T copy(Object source, T target) {
        if (source != null && target != null) {
            BeanUtil.copyProperties(source, target, options());
        }
        return target;
    }

    /**
     * Copies every element into a new list; a null source gives an empty list.
     */
    public static <T> List<T> copyList(Collection<?> source, Class<T> targetClass) {
        List<T> list = new ArrayList<>();
        if (source == null) {
            return list;
        }
        for (Object item : source) {
            // A null element comes back from copy as null and is kept, so the result always has as
            // many entries as the source.
            list.add(copy(item, targetClass));
        }
        return list;
    }

    /**
     * A new CopyOptions is built on every call, so no caller can change the settings another
     * caller gets. setIgnoreError lets a failed conversion leave the property null without
     * stopping the copy.
     */
    private static CopyOptions options() {
        return CopyOptions.create().setIgnoreError(true).setIgnoreCase(true);
    }

}
