package com.prinono.dentalstation.entity.dto.upload;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * 边缘线上传文件夹子项参数
 *
 */
@Data
public class MarginLineBaseFileDto extends BaseFileDto implements Serializable {
    /** 各牙的参数*/
    private List<InsertDto> insertDir;
    /** 各牙id*/
    private List<Integer> teethID;
}
