/*
 * Holds the inputs for an auto-CAM run that may be dummy or offline; Lombok @Data generates the
 * accessors, equals, hashCode and toString.
 */
package com.prinono.dentalstation.entity.request;

import com.prinono.dentalstation.entity.dto.RegistryDto;
import com.prinono.dentalstation.entity.dto.autocam.StartAutoCamDto;

import java.util.List;

import lombok.Data;

@Data
public class StartVirtuallyAutoCamReq {
    private List<String> fileModelIds;
    private String workspace;
    private List<RegistryDto> registrList;
    private String ip;
    private String localDisks;
    private String orderAutoCamId;
    private String orderId;
    // 일괄생성 요청 id
    private String autoCamBatchId;
    // 가상 오토캠 돌리기
    private Boolean useDummy;

    // 오프라인 오토캠 돌리기
    private Boolean useOffline;
    /**
     * The useDummy and useOffline flags above are boxed with no initializer, so both start null
     * rather than false.
     */
    private StartAutoCamDto startAutoCamDto;
}
