/*
 * Response holder pairing files to write, exe start data and callback JSON paths with a
 * scanSourceId string; all accessors come from Lombok @Data.
 */
package com.prinono.dentalstation.entity.response;

import com.prinono.dentalstation.entity.dto.ExeStartDto;
import com.prinono.dentalstation.entity.dto.WriteFileDto;

import java.util.List;

import lombok.Data;

@Data
public class StartMERes {
    private List<WriteFileDto> writeFileList;

    private ExeStartDto exeStart;

    private List<String> callBackJsonAbsolutePath;

    private String scanSourceId;

}
