/*
 * Describes a file by url, name, extension and size. Note that size is a String here, unlike the
 * Long sizes elsewhere.
 */
package com.prinono.dentalstation.entity.dto.cuspy;

import lombok.Data;

/**
 * 文件
 */
@Data
public class CuspyFileDto {
    private String url;
    private String name;
    private String extend;
    private String size;
}
