/*
 * Passes intraoral device operations straight to the remote intraoral RPC service: binding,
 * unbinding, updating the limited flag and paging contract devices. Each method first calls
 * netCheck on the account service before making its RPC call, and the paging and unbind calls
 * return only the data payload of the response.
 */
package com.prinono.dentalstation.service.impl;

import com.prinono.dentalstation.entity.dto.ContractIntraoralDto;
import com.prinono.dentalstation.entity.dto.updental.UpdentalPageDto;
import com.prinono.dentalstation.entity.request.BindIntraoralReq;
import com.prinono.dentalstation.entity.request.UpdateIntraoralLimitReq;
import com.prinono.dentalstation.frame.model.PageQuery;
import com.prinono.dentalstation.service.IntroralService;
import com.prinono.dentalstation.service.Up3dService;
import com.prinono.dentalstation.service.rpc.RpcIntraoralService;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class IntroralServiceImpl implements IntroralService {

    @Autowired
    private Up3dService up3dService;

    @Resource
    private RpcIntraoralService rpcIntraoralService;

    @Override
    public void bind(BindIntraoralReq req) {
        // The network check comes first so the RPC is only attempted after it returns.
        up3dService.netCheck();
        rpcIntraoralService.bind(req);
    }

    @Override
    public void updateIntraoralBeingLimited(UpdateIntraoralLimitReq req) {
        up3dService.netCheck();
        rpcIntraoralService.updateIntraoralBeingLimited(req);
    }

    @Override
    public List<ContractIntraoralDto> getContractIntraoralPage(PageQuery<Void> req) {
        up3dService.netCheck();
        // Only current page and size are copied from the query; the remote request always gets an
        // empty order list, so no sorting is forwarded.
        UpdentalPageDto<Void> pageReq = new UpdentalPageDto<>();
        pageReq.setCurrent(req.getCurrent());
        pageReq.setSize(req.getSize());
        pageReq.setOrders(List.of());
        // Returns just the page records from the response data, without totals.
        return rpcIntraoralService.getContractIntraoralPage(pageReq).getData();
    }

    @Override
    public Boolean unBind(String mcuId) {
        up3dService.netCheck();
        // Returns the remote service's Boolean payload unchanged.
        return rpcIntraoralService.unBind(mcuId).getData();
    }
}
