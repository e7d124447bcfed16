/*
 * Lombok @Data bean with equipment id, cam id and NC file id list.
 */
package com.prinono.dentalstation.entity.request;

import java.util.List;

import lombok.Data;

@Data
public class JoinCamQueueReq {

    private String equipmentId;

    private String camId;

    private List<String> ncFileIdList;
}
