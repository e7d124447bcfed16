/*
 * Carries the parameters for starting a CAD job on a work order: workspace, scan source path,
 * registry entries, CAD type, file-processing flag, version and storage path configurations.
 */
package com.prinono.dentalstation.entity.request;

import com.prinono.dentalstation.entity.dto.RegistryDto;
import com.prinono.dentalstation.entity.entity.mongo.OrderStoragePathConfig;

import java.util.List;

import lombok.Data;

@Data
public class StartDentureCadReq {

    /**
     * 工单id
     */
    private String orderId;

    /**
     * 工作区
     */
    private String workspace;

    /**
     * 文件源路径
     */
    private String scanSourcePath;

    /**
     * 注册表数据
     */
    private List<RegistryDto> registryList;

    /**
     * 启动类型
     */
    private Integer cadType;

    /**
     * 处理文件标志位
     */
    private Integer processFile;

    /**
     * 参与版本
     */
    private String startVersion;

    /**
     * 文件路径对象集合
     */
    private List<OrderStoragePathConfig> list;

}
