/*
 * Keeps a single CamToolConfig document holding the camTool4 flag. initData creates it with false
 * when none exists, and getCamTool4 reads it without a null check, so initData must run first.
 */
package com.prinono.dentalstation.service.impl;

import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.dentalstation.entity.entity.mongo.CamToolConfig;
import com.prinono.dentalstation.service.CamToolConfigService;

import org.springframework.stereotype.Service;

@Service
public class CamToolConfigServiceImpl extends ServiceImpl<CamToolConfig> implements CamToolConfigService {

    @Override
    public void initData() {
        CamToolConfig camToolConfig = lambdaQuery().one();
        if(camToolConfig==null){
            camToolConfig = new CamToolConfig();
            camToolConfig.setCamTool4(Boolean.FALSE);
            save(camToolConfig);
        }
    }

    @Override
    public void updateCamToolConfig(Boolean camTool4) {
        // No filter is given, so the flag is set on every CamToolConfig document.
        lambdaUpdate().set(CamToolConfig::getCamTool4, camTool4).update();
    }

    @Override
    public Boolean getCamTool4() {
        return lambdaQuery().one().getCamTool4();
    }
}
