/*
 * Same fields as GenBaseModelUploadReq: String order id, local path and cloud path.
 */
package com.prinono.dentalstation.entity.request;

import lombok.Data;

@Data
public class GumModelUploadReq {

    private String orderId;

    private String localPath;

    private String cloudPath;

}
