/*
 * Stores which staff member acted on an NC file in MongoDB and finds the latest such action. Each
 * saveRecord call inserts a new document, so one NC file can collect many records.
 */
package com.prinono.dentalstation.service.impl;

import com.prinono.dentalstation.entity.entity.mongo.CncOptRecord;
import com.prinono.dentalstation.service.CncOptRecordService;
import com.prinono.dentalstation.util.DateUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
public class CncOptRecordServiceImpl implements CncOptRecordService {

    @Autowired
    private MongoTemplate mongoTemplate;

    @Override
    public void saveRecord(String staffId, String ncFileId) {
        CncOptRecord record = new CncOptRecord();
        record.setStaffId(staffId);
        record.setNcFileId(ncFileId);
        record.setGmtCreate(DateUtil.nowByStamp());
        mongoTemplate.save(record);
    }

    @Override
    public CncOptRecord getByNcFileId(String ncFileId) {
        Query query = new Query();
        // The newest record wins: the query sorts by creation time descending and keeps one
        // result. findOne returns null when the NC file has no record.
        query.addCriteria(Criteria.where("ncFileId").is(ncFileId));
        query.with(Sort.by(Sort.Order.desc("gmtCreate")));
        query.limit(1);
        return mongoTemplate.findOne(query, CncOptRecord.class);
    }
}
