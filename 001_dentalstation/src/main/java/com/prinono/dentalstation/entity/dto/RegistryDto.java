/*
 * Holds one registry key and its value as read by the client, and can be serialized for transfer.
 */
package com.prinono.dentalstation.entity.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * 注册表项（客户端读取的软件注册表键值）
 */
@Data
public class RegistryDto implements Serializable {
    private static final long serialVersionUID = 1L;

    private String key;

    private String value;
}
