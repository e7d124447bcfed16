/*
 * Declares a Forest HTTP client for the AI crown workflow: balance lookup, order creation, crown
 * generation, STL saving, finish checks, model previews, collision lookup and point deduction.
 * Forest builds the implementation at runtime, so calling a method sends one request. The path
 * comes from the method annotation and the host from the address source on the interface. GET
 * calls send their single argument as a query parameter and POST calls send it as a JSON body.
 * Only saveStl overrides timeouts, with 10_000 ms to connect and 40_000 ms to read.
 */
package com.prinono.dentalstation.service.rpc;

import com.dtflys.forest.annotation.Address;
import com.dtflys.forest.annotation.BaseRequest;
import com.dtflys.forest.annotation.Get;
import com.dtflys.forest.annotation.JSONBody;
import com.dtflys.forest.annotation.Post;
import com.dtflys.forest.annotation.Query;
import com.dtflys.forest.http.ForestSSE;
import com.prinono.dentalstation.entity.request.CreateAiCrownReq;
import com.prinono.dentalstation.entity.request.DeductionReq;
import com.prinono.dentalstation.entity.request.GenAiCrownReq;
import com.prinono.dentalstation.entity.request.SaveAiCrownStlReq;
import com.prinono.dentalstation.entity.response.AiCrownBalanceRes;
import com.prinono.dentalstation.entity.response.AiCrownPreviewRes;
import com.prinono.dentalstation.entity.response.AiCrownRunningStatusRes;
import com.prinono.dentalstation.entity.response.CreateAiCrownRes;
import com.prinono.dentalstation.frame.forest.ForestGlobalInterceptor;
import com.prinono.dentalstation.frame.forest.Up3dAddressSource;
import com.prinono.dentalstation.frame.model.R;

import java.util.List;

/**
 * Every method inherits ForestGlobalInterceptor and takes its base address from Up3dAddressSource,
 * so host or shared request handling changes belong there, not on each method.
 */
@BaseRequest(interceptor = ForestGlobalInterceptor.class)
@Address(source = Up3dAddressSource.class)
public interface RpcAiCrownService {

    /**
     * 查询可用点数
     * @param productId
     * @return
     */
    @Get("/open/software/aiCrown/getBalance")
    R<AiCrownBalanceRes> getBalance(@Query("productId") String productId);

    /**
     * 创建订单
     * @param data
     * @return
     */
    @Post("/open/aiCrown/createAiCrownV2")
    R<CreateAiCrownRes> createAiCrownV2(@JSONBody CreateAiCrownReq data);

    /**
     * Returns a ForestSSE handle instead of a parsed body. The text/event-stream content type
     * makes Forest treat the response as server-sent events, which the caller reads as they
     * arrive. The Long id goes out as the orderId query parameter.
     */
    @Get(url = "/open/aiCrown/queryDownloadSuccessByOrderId", contentType = "text/event-stream")
    ForestSSE queryDownloadSuccessByOrderId(@Query("orderId") Long up3dOrderId);

    /**
     * Posts the generation request as JSON, and the response payload is a plain string.
     */
    @Post("/open/aiCrown/genCrown")
    R<String> genCrown(@JSONBody GenAiCrownReq genReq);


    /**
     * 保存stl
     * @param saveAiCrownStlReq
     * @return
     */
    @Post(value = "/open/aiCrown/saveStl", connectTimeout = 10_000, readTimeout = 40_000)
    R<String> saveStl(@JSONBody SaveAiCrownStlReq saveAiCrownStlReq);

    /**
     * 判断 ai 术后是否完成
     * @param up3dOrderId
     * @return
     */
    @Get("/open/aiCrown/judgeAiCrownFinish")
    R<AiCrownRunningStatusRes> judgeAiCrownFinish(@Query("orderId") Long up3dOrderId);


    /**
     * 云端获取 模型信息及 异常状态信息
     * @param up3dOrderId
     * @return
     */
    @Get("/open/aiCrown/getScanAndDesignModels")
    R<List<AiCrownPreviewRes>> getScanAndDesignModels(@Query("orderId") Long up3dOrderId);


    /**
     * 获取最新 冗余/碰撞
     */
    @Get("/open/aiCrown/getNewestCollision")
    R<String> getNewestCollision(@Query("orderId") Long up3dOrderId);

    /**
     *  扣点
     */
    @Post("/open/software/aiCrown/deduction")
    R<Boolean> deduction(@JSONBody DeductionReq deductionReq);
}
