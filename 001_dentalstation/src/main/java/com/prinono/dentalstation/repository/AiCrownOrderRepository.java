/*
 * Reads and updates AI crown order documents keyed by localOrderId through the Mongo lambda query
 * and update wrappers. Each update also stamps gmtModified with DateUtil.nowByStamp. A
 * soft-deleted record is never matched, so after deletion the same localOrderId reads as absent.
 */
package com.prinono.dentalstation.repository;

import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.dentalstation.entity.entity.mongo.AiCrownOrder;
import com.prinono.dentalstation.util.DateUtil;

import org.springframework.stereotype.Repository;

/**
 * AI crown orders are soft deleted; every lookup and update here sees only records whose
 * isDelete is false.
 */
@Repository
public class AiCrownOrderRepository extends ServiceImpl<AiCrownOrder> {

    public AiCrownOrder getByLocalOrderId(String localOrderId) {
        // Only live records are considered, so an order that was soft deleted and then recreated
        // resolves to the new record.
        return lambdaQuery()
                .eq(AiCrownOrder::getLocalOrderId, localOrderId)
                .eq(AiCrownOrder::getIsDelete, Boolean.FALSE)
                .one();
    }

    /**
     * A null failure code clears the previous one.
     */
    public void updateStatus(String localOrderId, Integer statusCode, Integer failureCode) {
        // Both codes and the timestamp are set in one update, so a reader never sees a new status
        // next to a stale failure code.
        lambdaUpdate()
                .set(AiCrownOrder::getStatusCode, statusCode)
                .set(AiCrownOrder::getFailureCode, failureCode)
                .set(AiCrownOrder::getGmtModified, DateUtil.nowByStamp())
                .eq(AiCrownOrder::getLocalOrderId, localOrderId)
                .eq(AiCrownOrder::getIsDelete, Boolean.FALSE)
                .update();
    }

    /**
     * A null path clears the stored collision file.
     */
    public void updateCollision(String localOrderId, String collisionMinioPath) {
        // Only the collision path and timestamp change here; the status and failure codes are left
        // as they are.
        lambdaUpdate()
                .set(AiCrownOrder::getCollisionMinioPath, collisionMinioPath)
                .set(AiCrownOrder::getGmtModified, DateUtil.nowByStamp())
                .eq(AiCrownOrder::getLocalOrderId, localOrderId)
                .eq(AiCrownOrder::getIsDelete, Boolean.FALSE)
                .update();
    }
}
