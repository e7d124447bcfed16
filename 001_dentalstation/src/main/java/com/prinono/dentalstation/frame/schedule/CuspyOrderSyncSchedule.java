/*
 * Once a minute, passes the order numbers of Cuspy orders not yet synced to receiveCuspyOrder,
 * together with the current Up3d user. The run stops early when there is no Up3d user or no
 * unsynced order.
 */
package com.prinono.dentalstation.frame.schedule;

import com.prinono.dentalstation.entity.entity.mongo.cuspy.CuspyOrder;
import com.prinono.dentalstation.entity.entity.mongo.up3d.Up3dUser;
import com.prinono.dentalstation.service.CuspyOrderService;
import com.prinono.dentalstation.service.Up3dService;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Slf4j
@Component
public class CuspyOrderSyncSchedule {

    @Autowired
    private CuspyOrderService cuspyOrderService;

    @Autowired
    private Up3dService up3dService;

    @Scheduled(fixedRate = 1000 * 60)
    private void syncCuspyOrder() {
        Up3dUser up3dUser = up3dService.getUp3dUser();
        // Without a user the unsynced orders are not even queried, so they are picked up on a
        // later run.
        if (up3dUser == null) {
            return;
        }
        List<CuspyOrder> cuspyOrderList = cuspyOrderService.getNotSyncCuspyOrder();
        if (CollectionUtils.isEmpty(cuspyOrderList)) {
            return;
        }
        // Only order numbers are passed on; three unsynced orders produce one receive call with a
        // list of three numbers.
        List<String> orderNums = cuspyOrderList.stream().map(CuspyOrder::getOrderNum).collect(Collectors.toList());
        cuspyOrderService.receiveCuspyOrder(orderNums, up3dUser);
    }
}
