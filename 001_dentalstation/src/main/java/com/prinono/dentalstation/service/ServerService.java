/*
 * Exposes two no-argument getters for activation information, returning ActivationInfoDto and
 * AllActivationInfoDto.
 */
package com.prinono.dentalstation.service;

import com.prinono.dentalstation.entity.dto.ActivationInfoDto;
import com.prinono.dentalstation.entity.dto.upload.AllActivationInfoDto;

public interface ServerService {

    ActivationInfoDto getActivationInfo();

    AllActivationInfoDto getAllActivationInfo();
}
