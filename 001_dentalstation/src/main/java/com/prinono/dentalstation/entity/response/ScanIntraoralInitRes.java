package com.prinono.dentalstation.entity.response;

import java.util.List;

import lombok.Data;

/**
 * 口扫待机准备返回数据实体
 */
@Data
public class ScanIntraoralInitRes {

    /**
     * 口扫待机返回码(0 失败。 1 成功)
     * 如果出现开机失败，请重新开机
     */
    private Integer preScan;

    /**
     * 待机准备返回信息
     */
    private List<String> preScanItem;
}
