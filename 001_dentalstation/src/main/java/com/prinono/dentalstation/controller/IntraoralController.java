/*
 * Endpoints for intraoral devices: bind one under a contract, unbind it by mcuid, list bound
 * devices a page at a time, and update a device's limited flag. Each handler makes one call to
 * IntroralService, which holds the binding state.
 */
package com.prinono.dentalstation.controller;

import com.prinono.dentalstation.entity.dto.ContractIntraoralDto;
import com.prinono.dentalstation.entity.request.BindIntraoralReq;
import com.prinono.dentalstation.entity.request.UpdateIntraoralLimitReq;
import com.prinono.dentalstation.frame.model.PageQuery;
import com.prinono.dentalstation.frame.model.R;
import com.prinono.dentalstation.service.IntroralService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/intraoral")
public class IntraoralController {

    @Autowired
    private IntroralService introralService;


    @PostMapping("/contractBind")
    R<Void> contractBind(@RequestBody BindIntraoralReq req) {
        introralService.bind(req);
        return R.success();
    }

    @GetMapping("/unBind")
    public R<Boolean> unBind(@RequestParam String mcuid) {
        return R.success(introralService.unBind(mcuid));
    }

    @PostMapping("/deviceList")
    R<List<ContractIntraoralDto>> deviceList(@RequestBody PageQuery<Void> req) {
        // PageQuery<Void> carries paging only; the page comes back as a plain list of
        // ContractIntraoralDto.
        return R.success(introralService.getContractIntraoralPage(req));
    }

    @PostMapping("/updateContractLimit")
    R<Void> updateContractPermission(@RequestBody UpdateIntraoralLimitReq req) {
        introralService.updateIntraoralBeingLimited(req);
        return R.success();
    }
}
