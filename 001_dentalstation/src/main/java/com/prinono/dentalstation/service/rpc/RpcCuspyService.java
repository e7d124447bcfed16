/*
 * Declares a Forest HTTP client that sends, fetches and recalls orders on the cuspy house
 * endpoints. All three calls are POSTs with a JSON body. Sending takes a DTO, fetching takes a map
 * from a key to a list of strings and returns a list of received orders, and recalling takes a
 * string-to-string map.
 */
package com.prinono.dentalstation.service.rpc;

import com.dtflys.forest.annotation.Address;
import com.dtflys.forest.annotation.BaseRequest;
import com.dtflys.forest.annotation.JSONBody;
import com.dtflys.forest.annotation.Post;
import com.prinono.dentalstation.entity.dto.cuspy.CuspyOrderReceiveDto;
import com.prinono.dentalstation.entity.dto.cuspy.CuspyOrderSendDto;
import com.prinono.dentalstation.frame.forest.ForestGlobalInterceptor;
import com.prinono.dentalstation.frame.forest.Up3dAddressSource;
import com.prinono.dentalstation.frame.model.R;

import java.util.List;
import java.util.Map;

/**
 * The interceptor and base address are set once here for the three methods.
 */
@BaseRequest(interceptor = ForestGlobalInterceptor.class)
@Address(source = Up3dAddressSource.class)
public interface RpcCuspyService {

    /**
     * 发子类订单
     * @param cuspyOrderSendDto
     * @return
     */
    @Post("/cuspy/house/addOrder")
    R<String> sendOrder(@JSONBody CuspyOrderSendDto cuspyOrderSendDto);


    /**
     * 接子类订单
     * @param uniqueStrList
     * @return
     */
    @Post("/cuspy/house/orderInfo")
    R<List<CuspyOrderReceiveDto>> receiveOrder(@JSONBody Map<String, List<String>> uniqueStrList);

    /**
     * 撤回子类订单
     * @param map
     * @return
     */
    @Post("/cuspy/house/recallOrder")
    R<String> cancelOrder(@JSONBody Map<String, String> map);
}
