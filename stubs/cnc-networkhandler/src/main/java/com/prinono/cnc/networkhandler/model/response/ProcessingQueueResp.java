// Part of a small stand-in for the maker's CNC library (own code written from the station's callers).
package com.prinono.cnc.networkhandler.model.response;

import java.util.List;

import lombok.Data;

/**
 * Milling queue of one machine: the CAM in process and the CAMs waiting.
 */
@Data
public class ProcessingQueueResp {

    private List<NewCncCamQueueResp> inProcess;

    private List<NewCncCamQueueResp> toBeProcessed;
}
