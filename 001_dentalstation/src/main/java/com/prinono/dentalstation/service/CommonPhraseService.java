/*
 * Declares saving, updating, listing and deleting common phrases on top of the generic IService
 * for CommonPhrase. Save, update and list work with CommonPhraseDto instead of the entity, and
 * update returns a String. Ids are Strings, and the batch delete and the usage-count bump both
 * take a list of ids.
 */
package com.prinono.dentalstation.service;

import com.anwen.mongo.service.IService;
import com.prinono.dentalstation.entity.dto.CommonPhraseDto;
import com.prinono.dentalstation.entity.entity.mongo.CommonPhrase;

import java.util.List;

public interface CommonPhraseService extends IService<CommonPhrase> {

    /**
     * 保存常用语
     */
    void savePhrase(CommonPhraseDto param);

    /**
     * 更新常用语
     */
    String update(CommonPhraseDto param);

    /**
     * 常用语列表
     */
    List<CommonPhraseDto> phraseList();

    /**
     * 删除常用语
     */
    void deleteById(String id);

    /**
     * 删除多个常用语
     */
    void deleteByIds(List<String> ids);

    /**
     * 使用计数手动加1
     */
    void usePhrase(List<String> ids);

}
