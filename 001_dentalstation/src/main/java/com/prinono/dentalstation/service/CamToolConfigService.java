/*
 * Declares initialising, updating and reading the CAM tool priority setting, which is passed as a
 * single Boolean both when written and when read.
 */
package com.prinono.dentalstation.service;

import com.anwen.mongo.service.IService;
import com.prinono.dentalstation.entity.entity.mongo.CamToolConfig;

public interface CamToolConfigService extends IService<CamToolConfig> {

    /***
     * 初始化刀具配置
     * */
    void initData();

    /**
     * 修改系统的CAM工具刀具优先级的配置
     * */
    void updateCamToolConfig(Boolean firstSoon);

    /**
     * 获取CAM工具刀具优先级的配置
     * */
    Boolean getCamTool4();
}
