/*
 * Response reporting used and total storage plus order, model and nc file counts, each held as a
 * String rather than a number.
 */
package com.prinono.dentalstation.entity.response;

import lombok.Data;

@Data
public class CloudDriveInfoRes {

    /**
     * 已使用容量
     */
    private String usedStorage;
    
    /**
     * 总容量
     */
    private String totalStorage;
    
    /**
     * 订单量
     */
    private String orderCount;
    
    /**
     * 模型数
     */
    private String modelCount;
    
    /**
     * nc文件数量
     */
    private String ncCount;
}
