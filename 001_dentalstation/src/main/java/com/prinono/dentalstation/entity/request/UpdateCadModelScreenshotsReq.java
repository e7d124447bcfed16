/*
 * Request body pairing a CAD model id with one string of screenshot paths.
 */
package com.prinono.dentalstation.entity.request;

import lombok.Data;

@Data
public class UpdateCadModelScreenshotsReq {

    /**
     * cad模型id
     */
    private String modelId;

    /**
     * cad所有模型缩略图路径
     */
    private String cadModelScreenshots;
}
