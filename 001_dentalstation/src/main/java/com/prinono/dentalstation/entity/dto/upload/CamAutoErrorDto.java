/*
 * Collects automatic CAM errors in three lists: standard-point errors, glue-type errors and
 * machining-path errors.
 */
package com.prinono.dentalstation.entity.dto.upload;

import java.util.List;

import lombok.Data;

@Data
public class CamAutoErrorDto {
    //标准点错误
    private List<CamAutoErrorModelDto> modelList;
    //胶型错误
    private List<CamAutoErrorColletDto> colletList;
    //加工路径错误
    private List<CamAutoErrorNcDto> ncList;
}
