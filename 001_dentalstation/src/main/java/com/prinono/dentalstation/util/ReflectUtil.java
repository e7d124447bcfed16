/*
 * Creates instances and reads field values by reflection, wrapping every failure in
 * RuntimeException. Reads by name either search the class chain through getField or look on one
 * given class. Every read ends in the Field overload, which forces access before reading.
 */
package com.prinono.dentalstation.util;

import java.lang.reflect.Field;

/**
 * Reflection helpers. Failures are rethrown unchecked.
 */
public class ReflectUtil {

    public static <T> T newInstance(Class<T> clazz) {
        try {
            // Needs a no-argument constructor. A missing constructor and an exception thrown
            // inside it both surface as the RuntimeException.
            return clazz.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new RuntimeException("实例化失败: " + clazz, e);
        }
    }

    /**
     * Reads the named field, declared on the object's class or any superclass.
     */
    public static Object getValue(Object obj, String fieldName) {
        // obj must not be null, since its runtime class is where the field search begins.
        return getValue(obj, getField(obj.getClass(), fieldName));
    }

    /**
     * Reads the named field as declared on the given class, e.g. a superclass of the object.
     */
    public static Object getValue(Object obj, Class<?> clazz, String fieldName) {
        try {
            // getDeclaredField looks only at clazz itself, not its superclasses, so clazz must be
            // the class that declares the field.
            return getValue(obj, clazz.getDeclaredField(fieldName));
        } catch (NoSuchFieldException e) {
            throw new RuntimeException("没有找到字段: " + clazz.getName() + "." + fieldName, e);
        }
    }

    public static <T> T getValue(Object obj, String fieldName, Class<T> type) {
        // cast throws ClassCastException when the value has another type. A null value passes
        // through as null.
        return type.cast(getValue(obj, fieldName));
    }

    public static Object getValue(Object obj, Field field) {
        try {
            // Forcing access allows private fields to be read. For a static field the obj argument
            // is ignored.
            field.setAccessible(true);
            return field.get(obj);
        } catch (Exception e) {
            throw new RuntimeException("读取字段失败: " + field, e);
        }
    }

    private static Field getField(Class<?> clazz, String fieldName) {
        // Walks from the class up to Object, and the first class declaring the name wins, so a
        // subclass field hides a same-named superclass field.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(fieldName);
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        throw new RuntimeException("没有找到字段: " + clazz.getName() + "." + fieldName);
    }

}
