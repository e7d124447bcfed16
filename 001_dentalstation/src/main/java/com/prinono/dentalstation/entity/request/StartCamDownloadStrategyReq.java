/*
 * Data holder pairing a workspace with a camId, with accessors from Lombok @Data.
 */
package com.prinono.dentalstation.entity.request;

import lombok.Data;

@Data
public class StartCamDownloadStrategyReq {
    private String workspace;
    private String camId;
}
