/*
 * Declares the online authorization operations: reading a product's authorization directly, by
 * product serial number or from a cache, refreshing it with fetchOnlineAuth, applying for trials,
 * exchanging function codes, and listing devices with their activation and functions.
 */
package com.prinono.dentalstation.service;

import com.prinono.dentalstation.entity.dto.DeviceDto;
import com.prinono.dentalstation.entity.dto.OnlineAuthDto;
import com.prinono.dentalstation.entity.enums.OnlineAuthProduct;
import com.prinono.dentalstation.entity.request.ExchangeFunctionBySnReq;
import com.prinono.dentalstation.entity.response.InstallerActiveResp;

import java.util.List;

/**
 * 在线授权
 */
public interface OnlineAuthService {

    /**
     * 查询授权
     * @return 授权
     */
    OnlineAuthDto getOnlineAuth(OnlineAuthProduct product);

    /**
     * 查询授权
     * @return 授权
     */
    OnlineAuthDto getOnlineAuth(OnlineAuthProduct product, String product_sn);


    /**
     * 获取最新授权信息
     */
    void fetchOnlineAuth();

    /**
     * 查询授权Cache
     * @param product 授权产品
     * @return 授权
     */
    OnlineAuthDto getOnlineAuthCache(OnlineAuthProduct product);


    /**
     * 申请试用
     */
    void applyForTrial();


    /**
     * Variant of the no-argument applyForTrial that takes the product type as an int.
     */
    void applyForTrial(int productType);


    /**
     * 兑换试用
     */
    void exchangeFunction(String code);

    /**
     * Returns a boxed Boolean, whereas exchangeFunction by code returns nothing.
     */
    Boolean exchangeFunctionBySn(ExchangeFunctionBySnReq req);


    List<DeviceDto> getDeviceList();

    List<InstallerActiveResp> deviceActiveAndFunction(String serialno);
}
