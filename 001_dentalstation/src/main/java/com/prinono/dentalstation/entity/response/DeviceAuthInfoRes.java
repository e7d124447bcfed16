package com.prinono.dentalstation.entity.response;

import lombok.Data;

/**
 * Boxed Integer and Long fields let an unactivated device report null rather than zero.
 */
@Data
public class DeviceAuthInfoRes {

    /**
     * 0:表示未激活 1:表示已激活过
     */
    private Integer status;

    private String sn;

    /**
     * 1:表示授权,其余值表示各定制客户类型
     */
    private Integer custType;

    /**
     * 有效时间起始时间 未激活为null 激活则显示激活时间戳,已存在的设备激活了也无法显示激活时间戳
     */
    private Long activationTime;

    /**
     * 有效时间截止时间 未激活为null 激活则显示失效时间
     */
    private Long validityEndTime;
}
