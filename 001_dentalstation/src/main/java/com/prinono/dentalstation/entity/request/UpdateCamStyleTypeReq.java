/*
 * Pairs a model ID with a CAM style type string for an update.
 */
package com.prinono.dentalstation.entity.request;

import lombok.Data;

@Data
public class UpdateCamStyleTypeReq {
    private String modelId;
    private String camStyleType;
}
