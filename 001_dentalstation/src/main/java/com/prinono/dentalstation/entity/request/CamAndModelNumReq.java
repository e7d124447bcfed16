/*
 * Bundles four nested request objects, two of them sharing the ToCamPageReq type, into one Lombok
 * @Data holder.
 */
package com.prinono.dentalstation.entity.request;

import lombok.Data;

@Data
public class CamAndModelNumReq {
    private ToCamPageReq processModelNumReq;
    private HistoryCamPageReq camNumReq;
    private ToCamPageReq processedModelNumReq;
    private AutoCamBatchPageReq autoCamBatchPageReq;
}
