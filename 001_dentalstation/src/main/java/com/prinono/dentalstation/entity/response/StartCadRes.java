/*
 * Response holder for a CAD start, carrying exe start data, files to write, order pictures,
 * callback JSON paths, a margin line string, DesignParam and an isPlant flag.
 */
package com.prinono.dentalstation.entity.response;

import com.prinono.dentalstation.entity.dto.ExeStartDto;
import com.prinono.dentalstation.entity.dto.WriteFileDto;
import com.prinono.dentalstation.entity.entity.mongo.DesignParam;

import java.util.List;

import lombok.Data;

@Data
public class StartCadRes {

    private ExeStartDto exeStart;
    private List<WriteFileDto> writeFileList;
    private List<String> orderPictureList;
    // callback文件json路径
    private List<String> callBackJsonAbsolutePath;

    private String marginLine;
    // cad参数
    private DesignParam designParam;

    /**
     * As a wrapper Boolean, Lombok names the accessors getIsPlant and setIsPlant, and the value
     * can be null.
     */
    private Boolean isPlant;
}
