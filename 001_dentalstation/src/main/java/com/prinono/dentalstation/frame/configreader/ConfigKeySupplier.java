package com.prinono.dentalstation.frame.configreader;

/**
 * @description: 一些配置直接从fileConfig中取，而不从文件取
 * 1. 通过这个接口，装饰resourcePath参数，实现配置文件从资源文件路径和自定义路径
 */
public interface ConfigKeySupplier {
    /**
     * 获取resourcePath参数
     * eg:
     * 1. config文件名称为Xxx.json，resourcePath为Xxx.json
     * 2. config文件在fileConfig里,resourcePath为xxx文件路径
     * @param key {@link com.prinono.dentalstation.frame.annotation.SysConfigMapper}的key
     * @return 配置文件的key
     */
    String getConfigKey(String key);
}
