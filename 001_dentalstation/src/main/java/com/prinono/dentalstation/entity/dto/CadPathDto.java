/*
 * Lombok data holder for a local zip path and a picture path.
 */
package com.prinono.dentalstation.entity.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * @Descrition CAD路劲管理实体类
 */

@Data
@NoArgsConstructor
public class CadPathDto {
    /**
     * CAD 数据在本地存储压缩路径
     */
    private String zipPath;
    /**
     * CAD 图片路径
     */
    private String picPath;

    public CadPathDto(String zipPath, String picPath) {
        this.zipPath = zipPath;
        this.picPath = picPath;
    }
}
