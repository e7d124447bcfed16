/*
 * A registry path and the key names listed under it.
 */
package com.prinono.dentalstation.entity.response;

import java.util.List;

import lombok.Data;

/**
 * 注册表路径与键名
 */
@Data
public class SimpleRegistryRes {

    private String path;

    private List<String> keys;
}
