/*
 * Pairs a CAD file name with the name of its screenshot.
 */
package com.prinono.dentalstation.entity.dto.upload;

import lombok.Data;

@Data
public class CadFileDto {
    private String fileName;
    /** 截图文件名 */
    private String picName;
}
