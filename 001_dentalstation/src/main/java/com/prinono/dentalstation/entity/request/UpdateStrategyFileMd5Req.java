/*
 * Lombok-generated accessors expose an md5 string and a strategy pavilion file id.
 */
package com.prinono.dentalstation.entity.request;

import lombok.Data;

@Data
public class UpdateStrategyFileMd5Req {

    private String md5;


    private Integer strategyPavilionFileId;
}
