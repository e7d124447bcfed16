/*
 * Stores key/value records scoped by a type code: an upsert that serializes callers using the same
 * key string, a lookup by key and type, and a delete by key alone.
 */
package com.prinono.dentalstation.repository;

import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.dentalstation.entity.entity.mongo.CommonRecord;
import com.prinono.dentalstation.entity.enums.CommonRecordType;

import org.springframework.stereotype.Repository;

@Repository
public class CommonRecordRepository extends ServiceImpl<CommonRecord> {
  
  /**
   * Looks up by key and type under a lock on the interned key, then either inserts a full record
   * or overwrites only the value of the found one. key must be non-null. The lock covers the key
   * whatever the type.
   */
  public void saveOrUpdate(String key, String value, CommonRecordType type) {
    // 按 key 加锁，避免并发时重复插入
    synchronized (key.intern()) {
      CommonRecord commonRecord = getValue(key, type);
      if (commonRecord == null) {
        commonRecord = new CommonRecord();
        commonRecord.setKey(key);
        commonRecord.setType(type.code);
        commonRecord.setValue(value);
        save(commonRecord);
      } else {
        commonRecord.setValue(value);
        updateById(commonRecord);
      }
    }
  }
  
  public CommonRecord getValue(String key, CommonRecordType type) {
    return lambdaQuery()
      .eq(CommonRecord::getKey, key)
      .eq(CommonRecord::getType, type.code)
      .one();
  }

  /**
   * Matches on key alone, so records of every type sharing that key are removed.
   */
  public void deleteByKey(String key) {
    lambdaUpdate()
      .eq(CommonRecord::getKey, key)
      .remove();
  }
}
