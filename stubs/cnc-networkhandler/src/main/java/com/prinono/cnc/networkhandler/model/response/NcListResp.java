// Part of a small stand-in for the maker's CNC library (own code written from the station's callers).
package com.prinono.cnc.networkhandler.model.response;

import java.util.List;

import lombok.Data;

@Data
public class NcListResp {

    private Long id;

    /** download URL */
    private String path;

    private String digitalModelName;

    private Long size;

    private Integer isDownload;

    private Integer siloCode;

    private Integer processingStatus;

    private List<NcMaterial> ncEmbryopiece;
}
