package com.prinono.dentalstation.service;

import com.prinono.dentalstation.entity.entity.mongo.CncOptRecord;

/**
 * NC 操作记录服务接口
 */
public interface CncOptRecordService {

    /**
     * 保存操作记录
     * @param ncFileId NC文件id
     * @param optType 操作类型
     */
    void saveRecord(String ncFileId, String optType);

    /**
     * 根据NC文件id查询操作记录
     * @param ncFileId NC文件id
     * @return NC操作记录实体
     */
    CncOptRecord getByNcFileId(String ncFileId);
}
