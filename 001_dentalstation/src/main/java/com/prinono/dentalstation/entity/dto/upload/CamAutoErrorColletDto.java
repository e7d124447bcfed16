/*
 * Lists the error codes raised for one chuck in an automatic CAM run.
 */
package com.prinono.dentalstation.entity.dto.upload;

import java.util.List;

import lombok.Data;

@Data
public class CamAutoErrorColletDto {
    /** 卡盘id */
    private Integer id;
    /** 错误码列表 */
    private List<String> errorCodeList;
}
