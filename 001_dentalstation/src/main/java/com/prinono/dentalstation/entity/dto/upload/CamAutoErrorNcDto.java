/*
 * Holds a list of model ids and a list of error codes, with Lombok-generated accessors.
 */
package com.prinono.dentalstation.entity.dto.upload;

import java.util.List;

import lombok.Data;

@Data
public class CamAutoErrorNcDto {
    /** 序列号列表 */
    private List<String> modelIdList;
    /** 错误码列表 */
    private List<String> errorCodeList;
}
