/*
 * Per-serial activation state of a machine and the standard functions it comes with.
 */
package com.prinono.dentalstation.entity.response;

import java.util.List;

import lombok.Data;

/**
 * 机床激活状态与标配功能
 */
@Data
public class InstallerActiveResp {

    private String sn;

    /**
     * 0:未激活 1:已激活
     */
    private Integer status;

    /**
     * 标配功能
     */
    private List<String> functions;
}
