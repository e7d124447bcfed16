/*
 * Names the upload task states by int code, with a description for each.
 */
package com.prinono.dentalstation.entity.enums;

import lombok.Getter;

/**
 * 上传任务状态 (uploadTask.taskStatus)
 */
@Getter
public enum TaskStatusEnum {

    DEFAULT(0, "处理中"),
    SUCCESS(1, "成功"),
    BUSINESS_ERROR(2, "业务处理失败"),
    CANCEL(3, "已取消"),
    COVER(4, "已覆盖");

    /**
     * This code is a primitive int, unlike the Integer codes in the other enums, so getCode()
     * never returns null.
     */
    private final int code;
    private final String desc;

    TaskStatusEnum(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

}
