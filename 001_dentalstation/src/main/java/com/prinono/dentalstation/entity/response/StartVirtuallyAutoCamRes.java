package com.prinono.dentalstation.entity.response;

import java.util.List;

import lombok.Data;

/**
 * 虚拟自动扫描启动openCam返回数据实体
 *
 */
@Data
public class StartVirtuallyAutoCamRes {

    /**
     * 文件不合格，没有生成打开cam文件的stepId
     */
    private List<String> improperModelIds;

    /**
     * 启动虚拟扫描关联的openCam集合
     */
    private List<StartCamRes> startCamList;
}
