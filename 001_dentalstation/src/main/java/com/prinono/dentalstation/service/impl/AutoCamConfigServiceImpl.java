/*
 * Maintains the auto-CAM configuration as a document read with an unfiltered query. initData
 * either seeds a full set of defaults when nothing is stored, or back-fills a residual limitation
 * percentage of 0.3 on a stored document that lacks it. saveAutoCamConfig inserts the argument
 * when nothing is stored, and otherwise writes its five settings over the stored ones.
 */
package com.prinono.dentalstation.service.impl;

import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.dentalstation.entity.entity.mongo.AutoCamConfig;
import com.prinono.dentalstation.entity.enums.AutoCamConfigEnum;
import com.prinono.dentalstation.service.AutoCamConfigService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;

@Service
public class AutoCamConfigServiceImpl extends ServiceImpl<AutoCamConfig> implements AutoCamConfigService {

    @Override
    public void initData() {
        AutoCamConfig autoConfig = getAutoCamConfig();
        // ObjectUtils.isEmpty treats null as empty, so a missing document leads to seeding.
        if (ObjectUtils.isEmpty(autoConfig)) {
            AutoCamConfig autoCamConfig = getCamConfig();
            this.save(autoCamConfig);
        }else {
            if (autoConfig.getResidualLimitationsPercentage()==null) {
                BigDecimal bigDecimal = new BigDecimal("0.3");
                // The update carries no condition, so it applies across the collection rather than
                // to the document read above by its id.
                this.lambdaUpdate().set(AutoCamConfig::getResidualLimitationsPercentage, bigDecimal).update();
            }
        }

    }

    @NotNull
    private static AutoCamConfig getCamConfig() {
        AutoCamConfig autoCamConfig = new AutoCamConfig();
        autoCamConfig.setStart(false);
        List<Integer> misfits = new ArrayList<>();
        misfits.add(AutoCamConfigEnum.MISFIT_HEIGHT.getStatus());
        misfits.add(AutoCamConfigEnum.MISFIT_CREATE.getStatus());
        autoCamConfig.setMisfits(misfits);
        autoCamConfig.setDifferent(AutoCamConfigEnum.DIFFERENT_DIFFERENT.getStatus());
        autoCamConfig.setAutoMilling(AutoCamConfigEnum.AUTO_MILLING_CONFIRM.getStatus());
        // The string constructor keeps the value at exactly 0.3 rather than the nearest binary
        // double.
        autoCamConfig.setResidualLimitationsPercentage(new BigDecimal("0.3"));
        return autoCamConfig;
    }

    @Override
    public AutoCamConfig getAutoCamConfig() {
        return this.lambdaQuery().one();
    }

    @Override
    public void saveAutoCamConfig(AutoCamConfig autoCamConfig) {
        // Insert or update is chosen by whether any document exists. The update path copies the
        // five settings from the argument with no filter, and it never reads the argument's id.
        if (ObjectUtils.isEmpty(getAutoCamConfig())) {
            this.save(autoCamConfig);
        }else {
            this.lambdaUpdate()
                    .set(AutoCamConfig::getStart,autoCamConfig.getStart())
                    .set(AutoCamConfig::getMisfits,autoCamConfig.getMisfits())
                    .set(AutoCamConfig::getDifferent,autoCamConfig.getDifferent())
                    .set(AutoCamConfig::getAutoMilling,autoCamConfig.getAutoMilling())
                    .set(AutoCamConfig::getResidualLimitationsPercentage,autoCamConfig.getResidualLimitationsPercentage())
                    .update();
        }

    }
}
