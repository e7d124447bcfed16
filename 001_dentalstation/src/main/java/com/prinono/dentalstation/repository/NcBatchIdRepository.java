/*
 * Fetches the NC batch id record with the highest id by sorting descending and taking the first
 * result.
 */
package com.prinono.dentalstation.repository;

import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.dentalstation.entity.entity.mongo.NcBatchId;

import org.springframework.stereotype.Repository;

@Repository
public class NcBatchIdRepository extends ServiceImpl<NcBatchId> {

  public NcBatchId getLast() {
    return lambdaQuery().orderByDesc(NcBatchId::getId).one();
  }
}
