package com.prinono.dentalstation.entity.request;

import lombok.Data;

/**
 * NC文件上传请求实体类，包含了上传NC文件时所需的信息，如文件名、文件大小、文件路径、规格、材料名称、颜色名称、设备ID以及仓位等。
 */
@Data
public class NcUploadReq {

    /**
     * 文件名，用于标识上传的NC文件的名称。
     */
    private String fileName;

    /**
     * 文件大小，表示上传NC文件的大小。
     */
    private Long fileSize;

    /**
     * 云路径，用于存储上传的NC文件在云端的路径。
     */
    private String cloudPath;

    /**
     * 规格，用于标识上传NC文件的规格。
     */
    private String specification;

    /**
     * 材料名称，用于标识上传NC文件所使用的材料名称。
     */
    private String materialName;

    /**
     * 颜色名称，用于标识上传NC文件的颜色名称。
     */
    private String colorName;

    /**
     * 设备ID，用于标识上传NC文件所使用的设备的ID。
     */
    private String equipmentId;

    /**
     * 仓位，用于标识上传NC文件所选择的仓位。
     */
    private Integer silo;

}
