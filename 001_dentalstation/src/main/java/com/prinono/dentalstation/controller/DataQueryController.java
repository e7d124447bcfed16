/*
 * Endpoints that, because of the class-level @NoRequireLogin, answer without a login: one filters
 * a list of order numbers through OrderService, the other passes an OrderDetailExportDto to
 * DataExportService.orderImport. The dto type is the same one /export/localExport returns, so one
 * station's export can be posted here as another's import.
 */
package com.prinono.dentalstation.controller;

import com.prinono.dentalstation.entity.dto.OrderDetailExportDto;
import com.prinono.dentalstation.frame.annotation.NoRequireLogin;
import com.prinono.dentalstation.frame.model.R;
import com.prinono.dentalstation.service.DataExportService;
import com.prinono.dentalstation.service.OrderService;

import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 取数接口
 */
@RestController
@RequestMapping("/dataQuery")
@NoRequireLogin
public class DataQueryController {
    @Autowired
    private OrderService orderService;
    @Autowired
    private DataExportService dataExportService;

    @PostMapping("/orderNumFilter")
    public R<Collection<String>> orderNumFilter(@RequestBody List<String> orderNums) {
        return R.success(orderService.filterOrderNums(orderNums));
    }

    /**
     * Mapped at /orderExport, but the handler is named orderImport and calls the service's
     * orderImport, so it receives data rather than sending it.
     */
    @PostMapping("/orderExport")
    public R<Void> orderImport(@RequestBody OrderDetailExportDto exportDto) {
        dataExportService.orderImport(exportDto);
        return R.success();
    }

}
