package com.prinono.dentalstation.entity.response;

import com.prinono.dentalstation.entity.dto.ExeStartDto;
import com.prinono.dentalstation.entity.dto.WriteFileDto;

import java.util.List;

import lombok.Data;

/**
 * 开启aiCad程序返回参数
 */

@Data
public class StartAiCadRes {

    /**
     * aiCad启动执行信息
     */
    private ExeStartDto exeStart;

    /**
     * 已经写入的文件信息
     */
    private List<WriteFileDto> writeFileList;

    /**
     * 回调文件的绝对路径
     */
    private List<String> callBackJsonAbsolutePath;

    /**
     * 需要截图的图
     */
    private List<String> orderPictures;
}
