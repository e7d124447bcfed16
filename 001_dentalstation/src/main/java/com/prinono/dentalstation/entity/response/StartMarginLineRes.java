/*
 * Plain Lombok data holder returned when margin line work starts: order id, files to write,
 * executable start data and callback JSON paths.
 */
package com.prinono.dentalstation.entity.response;

import com.prinono.dentalstation.entity.dto.ExeStartDto;
import com.prinono.dentalstation.entity.dto.WriteFileDto;

import java.util.List;

import lombok.Data;

/**
 * 启动 margin line 返回参数
 *
 */
@Data
public class StartMarginLineRes {

    private String orderId;
    private List<WriteFileDto> writeFileList;
    private ExeStartDto exeStart;
    private List<String> callBackJsonAbsolutePath;
}
