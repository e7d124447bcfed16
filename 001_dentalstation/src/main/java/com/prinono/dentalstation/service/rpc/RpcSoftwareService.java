/*
 * Declares a Forest HTTP client that reads the software listing and one software detail by product
 * id. Both calls are GETs marked @NoLocalToken.
 */
package com.prinono.dentalstation.service.rpc;

import com.dtflys.forest.annotation.Address;
import com.dtflys.forest.annotation.Get;
import com.dtflys.forest.annotation.Var;
import com.prinono.dentalstation.entity.dto.SoftWareDetailDto;
import com.prinono.dentalstation.entity.dto.SorealSoftwareDto;
import com.prinono.dentalstation.frame.forest.NoLocalToken;
import com.prinono.dentalstation.frame.forest.Up3dAddressSource;
import com.prinono.dentalstation.frame.model.R;

import java.util.List;

@Address(source = Up3dAddressSource.class)
public interface RpcSoftwareService {

    @NoLocalToken
    @Get("/chairSaas/appBoxSoftWareModel/getSorealSoftWareList")
    R<List<SorealSoftwareDto>> getSorealSoftWareList();

    /**
     * Fills {productId} in the query string from the Long argument.
     */
    @NoLocalToken
    @Get("/chairSaas/appBoxSoftWareModel/getAppBoxSoftWareDetail?productId={productId}")
    R<SoftWareDetailDto> getAppBoxSoftWareDetail(@Var("productId") Long productId);
}
