/*
 * Reports which CAD types are enabled, each as an Integer flag, plus the authorization days
 * remaining for the front end.
 */
package com.prinono.dentalstation.entity.response;

import lombok.Data;

@Data
public class CadTypeSupportRes {

    /**
     * upcad是否启用
     */
    private Integer upcad;

    /**
     * exocad是否启用
     */
    private Integer exocad;

    /**
     * 旧版exocad是否启用
     */
    private Integer cadcam;

    /**
     * sds是否启用
     */
    private Integer aiCad;

    /**
     * 给到前台授权天数
     */
    private Integer aiCadRemaining;

}
