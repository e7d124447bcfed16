/*
 * Request tying a String order id to a local path and a cloud path.
 */
package com.prinono.dentalstation.entity.request;

import lombok.Data;

@Data
public class GenBaseModelUploadReq {
    private String orderId;
    private String localPath;
    private String cloudPath;
}
