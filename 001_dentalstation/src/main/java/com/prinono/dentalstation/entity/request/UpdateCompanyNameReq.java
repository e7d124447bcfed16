package com.prinono.dentalstation.entity.request;

import lombok.Data;

/**
 * 修改企业名称
 */
@Data
public class UpdateCompanyNameReq {
    // 企业名称
    private String companyName;
}
