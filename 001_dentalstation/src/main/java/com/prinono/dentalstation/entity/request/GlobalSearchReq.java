package com.prinono.dentalstation.entity.request;

import lombok.Data;

/**
 * 全局搜索请求对象
 */
@Data
public class GlobalSearchReq {

    /* 搜索关键词 */
    private String keyword;

    /* 标识是否搜索全部 */
    private Boolean allFlag;

    /* 标识是否搜索盒号 */
    private Boolean boxNumFlag;

    /* 标识是否搜索客户名称 */
    private Boolean customerNameFlag;

    /* 标识是否搜索LIS单号 */
    private Boolean labOrderNumFlag;

    /* 标识是否搜索病人名字 */
    private Boolean patientNameFlag;

    /* 标识是否搜索病历备注 */
    private Boolean labMemoFlag;

}
