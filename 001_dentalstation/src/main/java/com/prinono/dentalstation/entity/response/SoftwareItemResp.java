/*
 * Entry in the software download list: id, name, logo, version and download url.
 */
package com.prinono.dentalstation.entity.response;

import lombok.Data;

/**
 * 软件下载信息
 */
@Data
public class SoftwareItemResp {

    private String id;

    private String name;

    private String logo;

    private String version;

    private String url;
}
