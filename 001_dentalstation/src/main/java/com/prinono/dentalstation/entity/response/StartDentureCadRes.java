/*
 * Response holder with only exe start data, files to write and callback JSON paths; Lombok @Data
 * generates its accessors, equals and toString.
 */
package com.prinono.dentalstation.entity.response;

import com.prinono.dentalstation.entity.dto.ExeStartDto;
import com.prinono.dentalstation.entity.dto.WriteFileDto;

import java.util.List;

import lombok.Data;

@Data
public class StartDentureCadRes {
    private ExeStartDto exeStart;
    private List<WriteFileDto> writeFileList;
    // callback文件json路径
    private List<String> callBackJsonAbsolutePath;
}
