/*
 * Compares beans, or lists of beans, by reading only the fields named in a checkList through
 * ReflectUtil and testing each pair of values with equals.
 */
package com.prinono.dentalstation.util;

import java.lang.reflect.Field;
import java.util.List;

public class BeanUtil {

    /**
     * Two nulls are equal; one null and one non-null are not. An empty checkList makes any two
     * non-null beans equal.
     */
    public static <T> boolean objectEquals(T beanA, T beanB, List<Field> checkList) {
        if (beanA == null || beanB == null) {
            return beanA == beanB;
        }

        for (Field field : checkList) {
            Object valueA = ReflectUtil.getValue(beanA, field);
            Object valueB = ReflectUtil.getValue(beanB, field);
            if (valueA == null || valueB == null) {
                if (valueA != valueB) return false;
            } else if (!valueA.equals(valueB)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sizes must match, and every element of listA must equal some element of listB, with order
     * ignored. Each match is searched independently, so several elements of listA can match the
     * same element of listB.
     */
    public static <T> boolean listEquals(List<T> listA, List<T> listB, List<Field> checkList) {
        if (listA == null || listB == null) {
            return listA == listB;
        }

        if (listA.size() != listB.size()) return false;

        // Costs up to size × size bean comparisons, each reading every checkList field.
        for (T beanA : listA) {
            boolean flag = false;
            for (T beanB : listB) {
                if (BeanUtil.objectEquals(beanA, beanB, checkList)) {
                    flag = true;
                    break;
                }
            }
            if (!flag) return false;
        }

        return true;
    }

}
