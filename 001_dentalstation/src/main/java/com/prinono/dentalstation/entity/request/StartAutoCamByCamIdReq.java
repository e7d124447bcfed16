/*
 * Request body for starting automatic production by model serial number, with workspace, registry
 * list, host and disk settings and two flags.
 */
package com.prinono.dentalstation.entity.request;

import com.prinono.dentalstation.entity.dto.RegistryDto;

import java.util.List;

import lombok.Data;

/**
 * @Description  根据模型序列号开始自动排产
 */
@Data
public class StartAutoCamByCamIdReq {
    private String workspace;
    private List<RegistryDto> registrList;
    private String ip;
    private String localDisks;
    /**
     * The flags are boxed Booleans, so an unset flag stays null, not false.
     */
    private Boolean useDummy;
    private Boolean useOffline;
    private String camId;
}
