/*
 * Declares a Forest HTTP client for intraoral scanner contracts: binding, switching the limited
 * flag, listing contracts, and unbinding. Binding, the flag update and the list call are JSON
 * POSTs. Unbinding is a GET that fills {mcuid} in the query string. The list call takes
 * UpdentalPageDto with a Void type argument.
 */
package com.prinono.dentalstation.service.rpc;

import com.dtflys.forest.annotation.Address;
import com.dtflys.forest.annotation.BaseRequest;
import com.dtflys.forest.annotation.Get;
import com.dtflys.forest.annotation.JSONBody;
import com.dtflys.forest.annotation.Post;
import com.dtflys.forest.annotation.Var;
import com.prinono.dentalstation.entity.dto.ContractIntraoralDto;
import com.prinono.dentalstation.entity.dto.updental.UpdentalPageDto;
import com.prinono.dentalstation.entity.request.BindIntraoralReq;
import com.prinono.dentalstation.entity.request.UpdateIntraoralLimitReq;
import com.prinono.dentalstation.frame.forest.ForestGlobalInterceptor;
import com.prinono.dentalstation.frame.forest.Up3dAddressSource;
import com.prinono.dentalstation.frame.model.R;

import java.util.List;

@BaseRequest(interceptor = ForestGlobalInterceptor.class)
@Address(source = Up3dAddressSource.class)
public interface RpcIntraoralService {


    /** 绑定口扫 **/
    @Post("/chairSaas/intraoralContract/bind")
    R<String> bind(@JSONBody BindIntraoralReq req);


    /** 口扫开关 **/
    @Post("/chairSaas/intraoralContract/setIntraoralBeingLimited")
    R<Boolean> updateIntraoralBeingLimited(@JSONBody UpdateIntraoralLimitReq req);


    /** 口扫合同列表 **/
    @Post("/chairSaas/intraoralContract/getContractList")
    R<List<ContractIntraoralDto>> getContractIntraoralPage(@JSONBody UpdentalPageDto<Void> req);


    /** 解绑口扫 **/
    @Get("/chairSaas/intraoralContract/unBind?mcuid={mcuid}")
    R<Boolean> unBind(@Var("mcuid") String mcuid);

}
