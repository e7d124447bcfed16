/*
 * Every 45 seconds, finds scan orders whose upload has expired and marks them all failed in one
 * batch update. It then pushes a scanUpload task-fail message for each and logs their order ids.
 */
package com.prinono.dentalstation.frame.schedule;

import com.prinono.dentalstation.entity.entity.mongo.OrderScanner;
import com.prinono.dentalstation.service.MessagePushService;
import com.prinono.dentalstation.service.OrderScannerService;
import com.prinono.dentalstation.util.DateUtil;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Slf4j
@Component
public class UploadStatusCheckSchedule {

    @Autowired
    private OrderScannerService orderScannerService;

    @Autowired
    private MessagePushService messagePushService;

    @Scheduled(fixedRate = 1000 * 45)
    private void checkModelUploadStatus() {
        // The cutoff is nowByStamp minus 300; for example 1000000 gives 999700, and
        // getExpireScanner decides which scanners count as expired against it.
        long expireTime = DateUtil.nowByStamp() - 5 * 60;
        List<OrderScanner> orderScannerList = orderScannerService.getExpireScanner(expireTime);
        if (CollectionUtils.isEmpty(orderScannerList)) {
            return;
        }

        List<String> orderIds = orderScannerList.stream()
                .map(OrderScanner::getOrderId)
                .collect(Collectors.toList());
        // The batch update runs before any push, so the status is already failed when messages go
        // out; if it throws, no message is sent.
        orderScannerService.batchUpdateUploadFail(orderIds);

        for (OrderScanner scanner : orderScannerList) {
            // Each message carries the scan cache path of its own scanner.
            messagePushService.pushTaskFail(scanner.getOrderId(), "scanUpload", scanner.getScanCachePath());
        }

        log.warn("检测到上传失效的扫描订单, orderIds: {}", orderIds);
    }
}
