package com.prinono.dentalstation.entity.dto.upload;

import java.util.List;

import lombok.Data;

@Data
public class CadUploadFileDto {
    private List<CadFileDto> files;

    private BaseFolderDto folder;

    /**
     * height, like length and width, is a String, so it must be parsed before any arithmetic.
     */
    private String height;

    //原始数据：模型长度(X)
    private String length;
    //原始数据：模型宽度(Y)
    private String width;
    //模型的面积
    private String originalArea;
    //模型的周长
    private String originalPerimeter;

    //模型的MD5值
    private String md5;

    //牙位
    //如果是多个以"|"分割
    private String tooth;

    //设计单位id
    private String desginUnitUuid;

    //设计单位设计模式类型
    //1:本地
    //2:外设
    //3:远程打样
    private String desigenUnitType;
}
