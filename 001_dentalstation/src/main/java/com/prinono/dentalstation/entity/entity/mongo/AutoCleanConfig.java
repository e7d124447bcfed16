/*
 * Mongo document holding two enable flags, each paired with a day count (one for cad, one for
 * scannerTemp), plus a workspace string; Lombok's Data generates the accessors.
 */
package com.prinono.dentalstation.entity.entity.mongo;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;

import lombok.Data;

@Data
public class AutoCleanConfig {
    @ID(type = IdTypeEnum.AUTO)
    private String id;
    /*
    * 缺陷cad天数
    * */
    private Integer cadModelDay;
    /*
    * 是否开启
    * */
    private Boolean isStart;
    /*
    * 缺陷scannerTemp天数
    * */
    private Integer scannerTempDay;
    /*
    * 是否开启
    * */
    private Boolean isScannerTempStart;
    private String workspace;
}
