/*
 * Mongo document recording the error codes raised for one collet of an automatic CAM run.
 */
package com.prinono.dentalstation.entity.entity.mongo;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;

import java.util.List;

import lombok.Data;

@Data
public class CamAutoErrorCollet {

    @ID(type = IdTypeEnum.AUTO)
    private String id;
    private String orderAutoCamId;
    private Integer colletId;
    private List<String> errorCodeList;
}
