/*
 * Lists layout batch states with integer codes 0 to 4, in declaration order, and groups the
 * unfinished ones.
 */
package com.prinono.dentalstation.entity.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * 排版状态
 */
public enum AutoCamBatchStatusEnum {
    IN_PROGRESS(0),
    TO_BE_CONFIRMED(1),
    COMPLETED(2),
    FAIL(3),

    DELETE(4);

    public final int code;

    AutoCamBatchStatusEnum(int code) {
        this.code = code;
    }

    /**
     * 获取未完成的状态集合
     *
     * @return 未完成的状态列表[进行中,待确认]
     */
    public static List<Integer> unCompleted() {
        // Builds a new mutable list on each call holding codes 0 and 1, so callers may change it
        // without affecting later calls.
        List<Integer> list = new ArrayList<>();
        list.add(AutoCamBatchStatusEnum.IN_PROGRESS.code);
        list.add(AutoCamBatchStatusEnum.TO_BE_CONFIRMED.code);
        return list;
    }
}
