/*
 * Mongo document recording error codes from an automatic CAM run together with a list of model
 * ids.
 */
package com.prinono.dentalstation.entity.entity.mongo;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;

import java.util.List;

import lombok.Data;

@Data
public class CamAutoErrorNc {

    @ID(type = IdTypeEnum.AUTO)
    private String id;
    private String orderAutoCamId;
    private List<String> modelIdList;
    private List<String> errorCodeList;
}
