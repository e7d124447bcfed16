/*
 * Groups the pieces returned by a CAM order export into one object, with Lombok generating
 * getters, setters, equals, hashCode and toString.
 */
package com.prinono.dentalstation.entity.response;

import com.prinono.dentalstation.entity.dto.ExportCamOrderDto;
import com.prinono.dentalstation.entity.dto.strategy.CamStrategyDownloadFilesDto;

import lombok.Data;

@Data
public class ExportCamOrderRes {

    private CamTempDownloadRes camTempDownloadFile;

    private CamStrategyDownloadFilesDto camStrategyDownloadFilesDto;

    private String exportCamOrderWork;

    private String exportCamOrderWorkRoot;

    private String serverId;

    private ExportCamOrderDto exportCamOrderDto;

}
