/*
 * Carries an order's scan status, source, cache location, pre-scan flags, host id and upload time
 * as a Lombok data object.
 */
package com.prinono.dentalstation.entity.dto;

import lombok.Data;

/**
 * @Description: 口扫订单列表信息对象
 **/
@Data
public class OrderScannerDto {
    /***
     * 订单扫描状态
     *
     */
    private Integer uploadStatus;
    /***
     * 扫描数据来源
     *
     */
    private Integer uploadSource;
    /***
     * 数据位置
     *
     */
    private String scanCachePath;
    /**
     * Boxed Boolean may be null, and Lombok names its getter getIsPurePreScan.
     */
    private Boolean isPurePreScan;
    /***
     * 是否PreStl is_pure_prescan决定
     *
     */
    private Boolean hasPreScanned;
    /***
     * 扫描位置的机器码
     *
     */
    private String preScanHostId;
    /***
     * 上传时间
     *
     */
    private Long gmtUpload;
}
