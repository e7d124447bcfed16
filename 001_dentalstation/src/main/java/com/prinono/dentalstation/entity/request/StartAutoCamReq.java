/*
 * Wraps an upload task request and a virtual auto-CAM start request into one body.
 */
package com.prinono.dentalstation.entity.request;

import lombok.Data;

@Data
public class StartAutoCamReq {
    private CamUploadTaskReq taskReq;
    private StartVirtuallyAutoCamReq startAutoCamReq;
}
