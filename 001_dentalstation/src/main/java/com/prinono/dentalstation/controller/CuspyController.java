/*
 * Endpoints that create a cuspy order, save it again, cancel it and fetch its details, all keyed
 * by a cuspyOrderId string after creation. Each handler makes one call to CuspyOrderService, so
 * rules about which state allows a resave or a cancel live in the service.
 */
package com.prinono.dentalstation.controller;

import com.prinono.dentalstation.entity.request.SaveCuspyOrderReq;
import com.prinono.dentalstation.entity.response.CuspyOrderDetailRes;
import com.prinono.dentalstation.frame.model.R;
import com.prinono.dentalstation.service.CuspyOrderService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/cuspy")
public class CuspyController {
    @Autowired
    private CuspyOrderService cuspyOrderService;

    @PostMapping("/saveCuspyOrder")
    public R<Void> saveCuspyOrder(@RequestBody SaveCuspyOrderReq req) {
        // Creation takes the whole SaveCuspyOrderReq body and returns no id, so clients must get
        // the id elsewhere before they can call the id-based endpoints below.
        cuspyOrderService.saveCuspyOrder(req);
        return R.success();
    }

    @GetMapping("/resaveCuspyOrder/{cuspyOrderId}")
    public R<Void> resaveCuspyOrder(@PathVariable("cuspyOrderId")String cuspyOrderId) {
        cuspyOrderService.resaveCuspyOrder(cuspyOrderId);
        return R.success();
    }

    @GetMapping("/cancelCuspyOrder/{cuspyOrderId}")
    public R<Void> cancelCuspyOrder(@PathVariable("cuspyOrderId")String cuspyOrderId) {
        cuspyOrderService.cancelCuspyOrder(cuspyOrderId);
        return R.success();
    }

    @GetMapping("/cuspyOrderDetail/{cuspyOrderId}")
    public R<CuspyOrderDetailRes> cuspyOrderDetail(@PathVariable("cuspyOrderId")String cuspyOrderId) {
        // Returns the service's CuspyOrderDetailRes as is, wrapped in R.success.
        return R.success(cuspyOrderService.getCuspyOrderDetail(cuspyOrderId));
    }


}
