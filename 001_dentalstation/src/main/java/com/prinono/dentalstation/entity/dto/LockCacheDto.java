package com.prinono.dentalstation.entity.dto;

import lombok.Data;

/**
 * 锁定缓存记录
 */
@Data
public class LockCacheDto {
    /**
     * 锁定缓存状态
     */
    private boolean isLocked;
    /**
     * 锁定类型
     */
    private Integer lockType;
}
