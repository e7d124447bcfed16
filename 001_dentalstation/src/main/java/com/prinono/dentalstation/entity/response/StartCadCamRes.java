/*
 * Response holder bundling an ExeStartDto, a list of WriteFileDto, callback JSON paths and order
 * photo paths; Lombok @Data generates its accessors, equals, hashCode and toString.
 */
package com.prinono.dentalstation.entity.response;

import com.prinono.dentalstation.entity.dto.ExeStartDto;
import com.prinono.dentalstation.entity.dto.WriteFileDto;

import java.util.List;

import lombok.Data;

@Data
public class StartCadCamRes {
    private ExeStartDto exeStart;
    private List<WriteFileDto> writeFileList;

    // callback文件json路径
    private List<String> callBackJsonAbsolutePath;

    // 订单照片
    private List<String> orderPictures;
}
