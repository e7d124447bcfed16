/*
 * Input for rerunning CAM, carrying a device id, CAM id, the NC file ids to add and a silo; Lombok
 * supplies the accessors.
 */
package com.prinono.dentalstation.entity.request;

import java.util.List;

import lombok.Data;

/**
 * @Description: 重新cam入参类
 */
@Data
public class AddCamReProcessReq {

    /**
     * 设备ID
     */
    private String equipmentId;

    private String camId;

    /**
     * 需要添加的cam文件
     */
    private List<String> ncFileIds;

    /**
     * 料仓
     */
    private Integer silo;
}
