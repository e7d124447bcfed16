/*
 * Lombok @Data bean carrying a string order id with a local path and a cloud path.
 */
package com.prinono.dentalstation.entity.request;

import lombok.Data;

@Data
public class UploadMarginLineReq {

    private String orderId;

    /**
     * 本地路径
     */
    private String localPath;

    /**
     * 云路径
     */
    private String cloudPath;
}
