/*
 * Tags each strategy pavilion file kind with an int code plus the table name and key column that
 * hold its record. The two static helpers group the codes of the kinds that share a table.
 */
package com.prinono.dentalstation.entity.enums;

import java.util.List;

/**
 * Declaration order differs from code order, so values() and ordinal() do not follow code;
 * STRATEGY_OLD, code 3, comes last.
 */
public enum StrategyPavilionFileTypeEnum {
    MACHINE_PIC(1, "strategyMachineConfig", "id"),
    JIG_STL(2, "strategyJig", "id"),
    STRATEGY(6, "strategyConfig", "id"),
    JIG_PIC(4, "strategyJig", "id"),
    MACHINE_INFO(5, "strategyMachineConfig", "id"),
    RETENTION_RING_STL(7, "jigHeadRetentionRing", "id"),
    STRATEGY_OLD(3, "strategyConfig", "id");
    private final int code;
    private final String tableName;
    private final String tablePk;

    public int getCode() {
        return code;
    }

    public String getTableName() {
        return tableName;
    }

    public String getTablePk() {
        return tablePk;
    }

    StrategyPavilionFileTypeEnum(int code, String tableName, String tablePk) {
        this.code = code;
        this.tableName = tableName;
        this.tablePk = tablePk;
    }

    /**
     * jigCodes returns an immutable [2, 4] and machineCodes an immutable [1, 5], the two kinds
     * stored in each table.
     */
    public static List<Integer> jigCodes() {
        return List.of(JIG_STL.code, JIG_PIC.code);
    }

    public static List<Integer> machineCodes() {
        return List.of(MACHINE_PIC.code, MACHINE_INFO.code);
    }
}
