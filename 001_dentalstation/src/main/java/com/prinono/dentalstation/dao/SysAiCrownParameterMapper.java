/*
 * Builds the default AI crown parameter set from SysAiCrownParameter entries in
 * config/SysAiCrownParameter.json. getDefaultParameter fetches the entries of types 2, 7 and 9
 * through getByType and copies each into an AICrownGenerateParameterDto for the crown, inlay and
 * veneer slots.
 */
package com.prinono.dentalstation.dao;

import com.prinono.dentalstation.entity.dto.AICrownGenerateParameterDto;
import com.prinono.dentalstation.entity.dto.AiCrownParameterDto;
import com.prinono.dentalstation.entity.entity.sys.SysAiCrownParameter;
import com.prinono.dentalstation.frame.annotation.SysConfigMapper;
import com.prinono.dentalstation.frame.configreader.ConfigMapper;
import com.prinono.dentalstation.util.BeanCopierUtil;

import org.springframework.stereotype.Component;

@Component
@SysConfigMapper("config/SysAiCrownParameter.json")
public class SysAiCrownParameterMapper extends ConfigMapper<SysAiCrownParameter> {

    public AiCrownParameterDto getDefaultParameter() {
        // 给默认参数
        AiCrownParameterDto param = new AiCrownParameterDto();
        param.setCrown(BeanCopierUtil.copy(getByType(2), AICrownGenerateParameterDto.class));
        param.setInlay(BeanCopierUtil.copy(getByType(7), AICrownGenerateParameterDto.class));
        param.setVeneer(BeanCopierUtil.copy(getByType(9), AICrownGenerateParameterDto.class));
        return param;
    }
    public SysAiCrownParameter getByType(int type) {
        // Returns the first entry in list order with the given type, or null when no entry has it.
        return this.getAll().stream().filter(s -> s.getType() == type).findFirst().orElse(null);
    }
}
