/*
 * Lombok's @Data response for a milling queue: one in-process entry, a list of entries still to
 * process, and cached process info.
 */
package com.prinono.dentalstation.entity.response;

import com.prinono.dentalstation.entity.dto.CamQueueDto;
import com.prinono.dentalstation.entity.dto.ProcessInfoCacheDto;

import java.util.List;

import lombok.Data;

@Data
public class MillingQueueRes {
    private CamQueueDto inProcess;
    private List<CamQueueDto> toBeProcess;
    private ProcessInfoCacheDto processInfo;
}
