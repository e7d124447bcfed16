/*
 * Request body naming a collected model by camId and listing the collect ids to delete from it.
 */
package com.prinono.dentalstation.entity.request;

import java.util.List;

import lombok.Data;

@Data
public class DeleteCamCollectReq {

    /**
     * 采集模型
     */
    private String camId;

    /**
     * 删除的snId
     */
    private List<Integer> deleteColletIds;
}
