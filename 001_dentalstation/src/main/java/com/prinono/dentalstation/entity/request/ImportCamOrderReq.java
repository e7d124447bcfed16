/*
 * Lombok @Data bean pairing an xml string with an ExportCamOrderRes object and import options.
 */
package com.prinono.dentalstation.entity.request;

import com.prinono.dentalstation.entity.response.ExportCamOrderRes;

import lombok.Data;

@Data
public class ImportCamOrderReq {

    private String xml;

    private String staffName;

    private Boolean useStrategy;

    private ExportCamOrderRes exportCamOrderRes;
}
