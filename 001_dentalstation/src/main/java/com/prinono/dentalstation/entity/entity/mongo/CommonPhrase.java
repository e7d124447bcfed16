/*
 * Mongo document for a staff member's saved phrase: its text, the owning staff and user ids, Long
 * creation and update times, and a Boolean deletion flag, with Lombok generating the accessors.
 */
package com.prinono.dentalstation.entity.entity.mongo;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;

import lombok.Data;

/**
 * @Description 技工端-个人中心-常用语
 */
@Data
public class CommonPhrase {

    /**
     * Marked with the AUTO id type, so the library fills in the id.
     */
    @ID(type = IdTypeEnum.AUTO)
    private String id;

    /**
     * 技工ID
     */
    private String staffId;

    /**
     * 内容
     */
    private String content;

    /**
     * 创建时间
     */
    private Long gmtCreate;

    /**
     * 更新时间
     */
    private Long gmtUpdate;

    /**
     * 标记使用用户ID
     */
    private String systemId;

    /**
     * 标记对象删除
     */
    private Boolean systemDelete;
}
