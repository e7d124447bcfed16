/*
 * Request object with one workspace string, whose accessors Lombok @Data generates.
 */
package com.prinono.dentalstation.entity.request;

import lombok.Data;

@Data
public class OrderStoragePathConfigReq {

    private String workspace;
}
