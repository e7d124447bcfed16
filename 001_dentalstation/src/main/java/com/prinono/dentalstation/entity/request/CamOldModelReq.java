/*
 * Holds two strings, camId and workspace, with getters and setters generated by Lombok.
 */
package com.prinono.dentalstation.entity.request;

import lombok.Data;

@Data
public class CamOldModelReq {
    private String camId;
    private String workspace;
}
