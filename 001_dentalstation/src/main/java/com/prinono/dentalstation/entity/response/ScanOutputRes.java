/*
 * Describes where a scan's output files were written and which scanner and staff member produced
 * them; Lombok generates the accessors.
 */
package com.prinono.dentalstation.entity.response;

import lombok.Data;

@Data
public class ScanOutputRes {

    /**
     * 输出的扫描文件根目录
     */
    private String outputRootPath;

    /**
     * 输出的扫描文件夹名称，这里需要截取最后一级目录，如果是根目录，也需要带上
     */
    private String folderName;

    /**
     * 扫描设备id
     */
    private String scannerId;

    /**
     * 员工id
     */
    private String staffId;
}
