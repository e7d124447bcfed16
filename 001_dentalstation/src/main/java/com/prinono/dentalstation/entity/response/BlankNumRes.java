/*
 * Holds counts of blanks grouped as unused, in use, or exhausted.
 */
package com.prinono.dentalstation.entity.response;

import lombok.Data;

/**
 * Lombok generates the accessors.
 */
@Data
public class BlankNumRes {

    /**
     * 未使用的个数
     */
    private Integer notUseCount;

    /**
     * 在用的个数
     */
    private Integer inUseCount;

    /**
     * 已用完的个数
     */
    private Integer exhaustedCount;
}
