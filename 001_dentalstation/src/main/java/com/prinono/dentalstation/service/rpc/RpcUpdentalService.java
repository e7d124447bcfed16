/*
 * Declares a Forest HTTP client for the DH order exchange: listing, detail, receiving one or many
 * orders, refusing, partner lookup, batch delete and restore, and accept or reject handshake
 * messages by SMS or email. Single-order calls fill {updentalOrderId} into the orderId query
 * parameter from an Integer. Batch calls post a JSON array of Integer ids. The four handshake
 * senders also set the Accept-Language header from their first argument, while the request object
 * goes in the JSON body.
 */
package com.prinono.dentalstation.service.rpc;

import com.dtflys.forest.annotation.Address;
import com.dtflys.forest.annotation.BaseRequest;
import com.dtflys.forest.annotation.Get;
import com.dtflys.forest.annotation.Header;
import com.dtflys.forest.annotation.JSONBody;
import com.dtflys.forest.annotation.Post;
import com.dtflys.forest.annotation.Var;
import com.prinono.dentalstation.entity.dto.UpdentalPartnerDto;
import com.prinono.dentalstation.entity.dto.updental.UpdentalCompanyDto;
import com.prinono.dentalstation.entity.dto.updental.UpdentalOrderDetailDto;
import com.prinono.dentalstation.entity.dto.updental.UpdentalOrderDto;
import com.prinono.dentalstation.entity.dto.updental.UpdentalPageDto;
import com.prinono.dentalstation.entity.request.UpdentalOrderAcceptMailReq;
import com.prinono.dentalstation.entity.request.UpdentalOrderAcceptSmsReq;
import com.prinono.dentalstation.entity.request.UpdentalOrderPageReq;
import com.prinono.dentalstation.entity.request.UpdentalOrderRefuseReq;
import com.prinono.dentalstation.entity.request.UpdentalOrderRejectMailReq;
import com.prinono.dentalstation.entity.request.UpdentalOrderRejectSmsReq;
import com.prinono.dentalstation.frame.forest.ForestGlobalInterceptor;
import com.prinono.dentalstation.frame.forest.Up3dAddressSource;
import com.prinono.dentalstation.frame.model.R;

import java.util.List;

@BaseRequest(interceptor = ForestGlobalInterceptor.class)
@Address(source = Up3dAddressSource.class)
public interface RpcUpdentalService {


    /** 订单列表 **/
    @Post("/chairSaas/DH/pageSentRecord")
    R<List<UpdentalOrderDto>> orderList(@JSONBody UpdentalPageDto<UpdentalOrderPageReq> req);


    /** 订单详情 **/
    @Get("/chairSaas/DH/getOrderDetail?orderId={updentalOrderId}")
    R<UpdentalOrderDetailDto> getOrderDetail(@Var("updentalOrderId") Integer updentalOrderId);


    /** 接单 **/
    @Get("/chairSaas/DH/receiveSentOrder?orderId={updentalOrderId}")
    R<String> updentalOrderReceive(@Var("updentalOrderId") Integer updentalOrderId);


    /** 批量接单 **/
    @Post("/chairSaas/DH/batchReceiveSentOrder")
    R<String> updentalOrderBatchReceive(@JSONBody List<Integer> list);


    /** 拒单 **/
    @Post("/chairSaas/DH/refuseOrder")
    R<Boolean> refuseOrder(@JSONBody UpdentalOrderRefuseReq req);

    /**
     * 废弃的接口
     */
    @Deprecated
    @Get("/chairSaas/DH/getReceiveCompany")
    R<List<UpdentalCompanyDto>> getReceiveCompany();


    /** 获取对接方 **/
    @Get("/chairSaas/DH/getSentPartners")
    R<List<UpdentalPartnerDto>> getUpdentalPartner();


    /**
     * Posts a JSON array of order ids to batchDhDeleteSentOrder. The parameter name is singular
     * but it holds a list.
     */
    @Post("/chairSaas/DH/batchDhDeleteSentOrder")
    R<Boolean> batchDhDeleteSentOrder(@JSONBody List<Integer> updentalOrderId);

    /**
     * Takes the same id list as the delete call above and posts it to the restore endpoint.
     */
    @Post("/chairSaas/DH/batchRestoreDhDelete")
    R<Boolean> batchRestoreDhDelete(@JSONBody List<Integer> updentalOrderId);

    /**
     * Uses a separate endpoint from batchDhDeleteSentOrder, with the same list-of-ids body and a
     * Boolean result.
     */
    @Post("/chairSaas/DH/batchDelete")
    R<Boolean> batchDelete(@JSONBody List<Integer> updentalOrderId);


    /**
     * 发送拒绝的握手短信到目标设备
     */
    @Post("/house/externalOrder/sendUpdentalOrderRejectSms")
    R<String> sendRefuseOrderSms(@Header("Accept-Language") String acceptLanguage, @JSONBody UpdentalOrderRejectSmsReq req);


    /**
     * 发送拒绝的握手邮件到目标设备
     */
    @Post("/house/externalOrder/sendUpdentalOrderRejectEmail")
    R<String> sendRefuseOrderEmail(@Header("Accept-Language") String acceptLanguage, @JSONBody UpdentalOrderRejectMailReq req);

    /**
     * 发送接受的握手短信到目标设备
     */
    @Post("/house/externalOrder/sendUpdentalOrderAcceptSms")
    R<String> sendAcceptOrderSms(@Header("Accept-Language") String acceptLanguage, @JSONBody UpdentalOrderAcceptSmsReq req);

    /**
     * 发送接受的握手邮件到目标设备
     */
    @Post("/house/externalOrder/sendUpdentalOrderAcceptEmail")
    R<String> sendAcceptOrderEmail(@Header("Accept-Language") String acceptLanguage, @JSONBody UpdentalOrderAcceptMailReq req);
}
