/*
 * Names each file produced after wave computation for the upper and lower jaw, pairing its file
 * name, Chinese description and an integer file-type code.
 */
package com.prinono.dentalstation.entity.enums;

/**
 * @description：波纹计算后的各个文件名称
 */
public enum WavySheetFIleNameEnum {
    UPPER_BLANK_STL("upperBlank.stl","上颌料块",2),
    UPPER_WAVE_STL("upperWave.stl","上颌波纹片",3),
    UPPER_WAVE_JSON("upperWave.json","上颌波纹扩展数据",1),
    UPPER_WAVE_PICTURE("upperWavePicture.png","上颌波纹片图片",0),

    LOWER_BLANK_STL("lowerBlank.stl","下颌料块",4),
    LOWER_WAVE_STL("lowerWave.stl","下颌波纹片",5),
    /**
     * Shares code 1 with UPPER_WAVE_JSON, and both pictures share 0, so a code alone does not
     * identify one constant.
     */
    LOWER_WAVE_JSON("lowerWave.json","下颌波纹扩展数据",1),
    LOWER_WAVE_PICTURE("lowerWavePicture.png","下颌波纹片图片",0);
    
    public final String fileName;


    public final String desc;

    
    // 文件类型编码
    public final int code;


    WavySheetFIleNameEnum(String fileName, String desc, int code) {
        this.fileName = fileName;
        this.desc = desc;
        this.code = code;
    }
}
