package com.prinono.dentalstation.entity.entity.sys;

import lombok.Data;

/**
 * 注册表数据实体类
 */
@Data
public class Registry {
    /**
     * id
     */
    private Integer id;
    /**产品类型*/
    private Integer productType;
    /**
     * 产品名称
     */
    private String productName;
    /**
     * 注册表根目录
     */
    private String registryRoot;
    /**
     * 注册表路径
     */
    private String registryPath;
    /**
     * 注册表项
     */
    private String registryName;
    /**
     * 产品版本
     */
    private Integer productVersion;
    /**
     * 数据
     */
    private String startData;
}
