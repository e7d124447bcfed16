/*
 * Resolves, once at class load, fixed lists of reflected fields on the backup order, style-unit
 * and model DTOs. These lists name which properties count when two backup objects are compared,
 * and they have the shape BeanUtil.objectEquals and listEquals take as checkList. Fields left out
 * of a list are ignored by any comparison that uses it. The lists are shared, static and
 * read-only.
 */
package com.prinono.dentalstation.util;

import com.prinono.dentalstation.entity.dto.BackupModelDto;
import com.prinono.dentalstation.entity.dto.BackupOrderDto;
import com.prinono.dentalstation.entity.dto.BackupStyleUnitDto;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BackupHelper {

    /**
     * Fields compared between two BackupOrderDto objects; any other field of that DTO never
     * affects the comparison result.
     */
    public static final List<Field> mainOrderCheckList;
    public static final List<Field> styleUnitCheckList;
    public static final List<Field> modelFileCheckList;

    static {
        // Fields are looked up by name string, so renaming one of these DTO fields without
        // updating the string fails here at class load rather than at compile time.
        try {
            List<Field> mainOrderFields = Arrays.asList(
                    BackupOrderDto.class.getDeclaredField("orderNum"),
                    BackupOrderDto.class.getDeclaredField("labOrderNum"),
                    BackupOrderDto.class.getDeclaredField("customerName"),
                    BackupOrderDto.class.getDeclaredField("boxNum"),
                    BackupOrderDto.class.getDeclaredField("deliverTime")
            );

            List<Field> styleUnitFields = Arrays.asList(
                    BackupStyleUnitDto.class.getDeclaredField("tooth"),
                    BackupStyleUnitDto.class.getDeclaredField("styleType"),
                    BackupStyleUnitDto.class.getDeclaredField("repairType")
            );

            List<Field> modelFileFields = Arrays.asList(
                    BackupModelDto.class.getDeclaredField("name"),
                    BackupModelDto.class.getDeclaredField("type"),
                    BackupModelDto.class.getDeclaredField("size"),
                    BackupModelDto.class.getDeclaredField("tooth"),
                    BackupModelDto.class.getDeclaredField("uuid")
            );

            // Wrapping blocks every change through the shared lists, including set, which the
            // fixed-size Arrays.asList view alone would still allow.
            mainOrderCheckList = Collections.unmodifiableList(mainOrderFields);
            styleUnitCheckList = Collections.unmodifiableList(styleUnitFields);
            modelFileCheckList = Collections.unmodifiableList(modelFileFields);

        } catch (NoSuchFieldException e) {
            // A missing field surfaces as ExceptionInInitializerError on first use of
            // BackupHelper, and any later use then fails with NoClassDefFoundError.
            throw new RuntimeException(e);
        }
    }

}
