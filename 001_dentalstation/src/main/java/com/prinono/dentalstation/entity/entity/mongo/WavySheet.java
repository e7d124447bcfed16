/*
 * Holds one sheet record mapped to MongoDB through the com.anwen.mongo annotations, with Lombok
 * generating accessors, equals, hashCode and toString.
 */
package com.prinono.dentalstation.entity.entity.mongo;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class WavySheet {
    /**
     * 普通id使用@ID注解即可自动生成id
     */
    @ID(type = IdTypeEnum.AUTO)
    private Integer id;
    private String userMaterialId;
    /**
     * BigDecimal keeps height and diameter as exact decimals rather than binary floating point.
     */
    private BigDecimal height;
    private BigDecimal diameter;
    private String modelName;
    private String minioPath;
    private String upperWavePicturePath;
    private String lowerWavePicturePath;
    private Integer wavyType;
    private Long gmtCreate;
    private Long gmtModified;
    private Boolean isDelete;

}
