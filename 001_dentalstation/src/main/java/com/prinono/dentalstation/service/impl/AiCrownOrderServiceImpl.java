/*
 * Manages AI crown records keyed by a local order id. One call creates a record with status 0 on
 * first request and returns any existing one. The other call soft-deletes by setting the delete
 * flag instead of removing the document.
 */
package com.prinono.dentalstation.service.impl;

import com.prinono.dentalstation.entity.entity.mongo.AiCrownOrder;
import com.prinono.dentalstation.repository.AiCrownOrderRepository;
import com.prinono.dentalstation.service.AiCrownOrderService;
import com.prinono.dentalstation.util.DateUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AiCrownOrderServiceImpl implements AiCrownOrderService {

    @Autowired
    private AiCrownOrderRepository aiCrownOrderRepository;

    @Override
    public AiCrownOrder initAiCrownOrderIfAbsent(String orderId) {
        AiCrownOrder aiCrownOrder = aiCrownOrderRepository.getByLocalOrderId(orderId);
        // An existing record is returned unchanged; nothing on it is updated here.
        if (aiCrownOrder == null) {
            aiCrownOrder = new AiCrownOrder();
            aiCrownOrder.setLocalOrderId(orderId);
            aiCrownOrder.setStatusCode(0);
            aiCrownOrder.setGmtCreate(DateUtil.nowByStamp());
            // Modified is copied from create, so a new record starts with both timestamps equal.
            aiCrownOrder.setGmtModified(aiCrownOrder.getGmtCreate());
            aiCrownOrder.setIsDelete(Boolean.FALSE);
            aiCrownOrderRepository.save(aiCrownOrder);
        }
        return aiCrownOrder;
    }

    @Override
    public void deleteAiCrownOrder(String orderId) {
        // Only records not yet flagged are matched, so calling again for the same order changes
        // nothing, and no document is physically removed.
        this.aiCrownOrderRepository.lambdaUpdate()
                .set(AiCrownOrder::getIsDelete, Boolean.TRUE)
                .eq(AiCrownOrder::getLocalOrderId, orderId)
                .eq(AiCrownOrder::getIsDelete, Boolean.FALSE)
                .update();
    }
}
