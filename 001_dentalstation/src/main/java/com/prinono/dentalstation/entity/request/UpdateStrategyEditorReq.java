/*
 * Request pairing a strategy config id with an editor cloud path and md5 string.
 */
package com.prinono.dentalstation.entity.request;

import lombok.Data;

@Data
public class UpdateStrategyEditorReq {


    private Integer strategyConfigId;

    private String strategyEditorCloudPath;

    private String md5;


}
