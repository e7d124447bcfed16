package com.prinono.dentalstation.service;

import com.prinono.dentalstation.entity.dto.caddesign.OrderUPCADInputEntity;
import com.prinono.dentalstation.entity.request.StartCadReq;

/**
 * CAD 参数构建服务。
 */
public interface CadParamBuildService {

    /**
     * 构建订单的 CAD 设计输入实体。
     *
     * @param startCadReq 启动 CAD 请求
     * @return 构建好的 {@link OrderUPCADInputEntity}
     */
    OrderUPCADInputEntity startCadDesignInfo(StartCadReq startCadReq);
}
