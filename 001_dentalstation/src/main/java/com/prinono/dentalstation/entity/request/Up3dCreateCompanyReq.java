package com.prinono.dentalstation.entity.request;

import lombok.Data;

/**
 * up3d创建公司
 */
@Data
public class Up3dCreateCompanyReq {
    // 公司名称
    private String companyName;
}
