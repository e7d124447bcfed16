package com.prinono.dentalstation.entity.dto;

import java.util.List;

import lombok.Data;

/**
 * 客户端启动程序参数
 */
@Data
public class ExeStartDto {
    /** 程序名 */
    private String name;
    /** 程序所在目录 */
    private String path;
    /** 启动参数 */
    private List<String> extraParamList;
}
