/*
 * Offers one read endpoint, GET /ai/getBalance, which returns AiCrownService.getCacheBalance()
 * wrapped in R.
 */
package com.prinono.dentalstation.controller;

import com.prinono.dentalstation.entity.response.AiCrownBalanceRes;
import com.prinono.dentalstation.frame.model.R;
import com.prinono.dentalstation.service.AiCrownService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/ai")
public class OnlineAiController {

    @Autowired
    private AiCrownService aiCrownService;

    /**
     * 获取AI服务余额（缓存）
     */
    @GetMapping("/getBalance")
    public R<AiCrownBalanceRes> getBalance() {
        // The balance comes from getCacheBalance, so how fresh it is depends on how AiCrownService
        // fills that cache.
        return R.success(aiCrownService.getCacheBalance());
    }

}
