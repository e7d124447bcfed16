/*
 * Plain data record of one task entry, holding order, batch and callback ids, counts and storage
 * paths. Lombok @Data generates its accessors, equals, hashCode and toString, and it has no logic
 * of its own.
 */
package com.prinono.dentalstation.entity.entity.mongo;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;

import java.util.List;

import lombok.Data;

@Data
public class TaskLog {

    /**
     * The AUTO id type leaves generation of this key to the mongo library rather than the caller.
     */
    @ID(type = IdTypeEnum.AUTO)
    private String id;

    private String orderId;

    private String taskType;

    private String batchId;

    private String taskCount;

    private Integer businessCount;

    private Integer realCount;

    private List<String> callbackIds;

    private String camOrderId;

    private Boolean isAutoCam;

    private Boolean isSync;

    private List<String> ossPaths;

    private Long gmtCreate;
}
