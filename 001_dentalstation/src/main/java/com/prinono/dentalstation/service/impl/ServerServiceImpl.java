/*
 * Reports license activation status for the platform and for other products, taken from
 * OnlineAuthService's cached online auth data. getAllActivationInfo chooses which products to
 * include based on the OEM version in the file config. getActivationInfoDto turns each cached auth
 * entry, or its absence, into one ActivationInfoDto.
 */
package com.prinono.dentalstation.service.impl;

import com.prinono.dentalstation.entity.dto.ActivationInfoDto;
import com.prinono.dentalstation.entity.dto.OnlineAuthDto;
import com.prinono.dentalstation.entity.dto.upload.AllActivationInfoDto;
import com.prinono.dentalstation.entity.enums.OemInfoEnum;
import com.prinono.dentalstation.entity.enums.OnlineAuthProduct;
import com.prinono.dentalstation.frame.fileconfig.FileConfig;
import com.prinono.dentalstation.service.OnlineAuthService;
import com.prinono.dentalstation.service.ServerService;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ServerServiceImpl implements ServerService {

    @Autowired
    private OnlineAuthService onlineAuthService;

    @Override
    public ActivationInfoDto getActivationInfo() {
        OnlineAuthDto onlineAuthDto = onlineAuthService.getOnlineAuthCache(OnlineAuthProduct.PLATFORM);
        return getActivationInfoDto(onlineAuthDto);
    }

    @Override
    public AllActivationInfoDto getAllActivationInfo() {
        AllActivationInfoDto dto = new AllActivationInfoDto();

        Properties config = FileConfig.getConfig();
        // The version string picks the products: DP skips the platform entry, DH adds three CAD
        // and editor products, and MW, DP and DH add UP_CAM.
        String version = config.getProperty(OemInfoEnum.OEM_VERSION.msg);

        // DP版本不返回平台激活信息
        if(!version.equalsIgnoreCase(OemInfoEnum.DP.msg)){
            dto.setDentalStation2025(getActivationInfoDto(onlineAuthService.getOnlineAuthCache(OnlineAuthProduct.PLATFORM)));
        }

        // DH版本需要多个状态
        if(version.equalsIgnoreCase(OemInfoEnum.DH.msg)){
            dto.setUpcad(getActivationInfoDto(onlineAuthService.getOnlineAuthCache(OnlineAuthProduct.UP_CAD)));
            dto.setModelEditor(getActivationInfoDto(onlineAuthService.getOnlineAuthCache(OnlineAuthProduct.MODEL_EDITOR)));
            dto.setDentureCad(getActivationInfoDto(onlineAuthService.getOnlineAuthCache(OnlineAuthProduct.DENTURE_CAD)));
        }

        // MW/DP/DH版本有UPCAM
        if(version.equalsIgnoreCase(OemInfoEnum.MW.msg) || version.equalsIgnoreCase(OemInfoEnum.DP.msg) || version.equalsIgnoreCase(OemInfoEnum.DH.msg)){
            dto.setUpcam(getActivationInfoDto(onlineAuthService.getOnlineAuthCache(OnlineAuthProduct.UP_CAM)));
        }

        return dto;
    }

    /**
     * A null cache entry means not activated (state -1); any entry gives state 1, so isAvailable
     * depends only on whether the entry exists, not on its expiry times.
     */
    private static ActivationInfoDto getActivationInfoDto(OnlineAuthDto onlineAuthDto) {
        ActivationInfoDto dto = new ActivationInfoDto();
        if (onlineAuthDto == null) {
            dto.setOnlineAuthState(-1);
        } else {
            dto.setOnlineAuthState(1);
            // The end time is the latest expiry across all functions, or 0 when the function map
            // is empty.
            long endTime = onlineAuthDto.getFunctionMap().values().stream().mapToLong(s -> s).max().orElse(0L);
            dto.setEndTime(endTime);
            // Only functions whose expiry is after the server time are listed, e.g. map {a=100,
            // b=50} with server time 80 gives end time 100 and list [a].
            List<String> funcList = onlineAuthDto
                    .getFunctionMap()
                    .entrySet()
                    .stream()
                    .filter(e -> e.getValue() > onlineAuthDto.getServerTime())
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList());
            dto.setFunctionList(funcList);
        }
        dto.setIsAvailable(dto.getOnlineAuthState() != -1);
        return dto;
    }
}
