/*
 * Logs which staff member acted on which NC file, and when.
 */
package com.prinono.dentalstation.entity.entity.mongo;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;

import lombok.Data;

/**
 * NC文件操作记录
 */
@Data
public class CncOptRecord {

    @ID(type = IdTypeEnum.AUTO)
    private String id;
    private String staffId;
    private String ncFileId;
    private Long gmtCreate;
}
