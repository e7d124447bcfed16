/*
 * Response telling the client whether AI crown parameters are being configured for the first time,
 * plus the parameter object.
 */
package com.prinono.dentalstation.entity.response;

import com.prinono.dentalstation.entity.dto.AiCrownParameterDto;

import lombok.Data;

@Data
public class OnlineAiCadParameterRes {
    /**
     * 是否处于第一次配置AI参数
     */
    private Boolean isFirst;
    /**
     * 配置的参数
     */
    private AiCrownParameterDto parameter;
}
