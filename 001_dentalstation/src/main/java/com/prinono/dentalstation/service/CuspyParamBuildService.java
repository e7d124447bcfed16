/*
 * Declares conversion between internal orders and Cuspy parameters in both directions.
 * buildCuspyOrderSend turns an order id into an outgoing CuspyOrderSendDto, and the two parse
 * methods turn received tooth and model DTOs into a CuspyStyleUnit and an OrderModel.
 * parseCuspyModel takes a CuspyStyleUnit, so the result of parseCuspyTooth for the same tooth can
 * be passed straight in; styleIndex is a primitive long.
 */
package com.prinono.dentalstation.service;

import com.prinono.dentalstation.entity.dto.MaterialDto;
import com.prinono.dentalstation.entity.dto.cuspy.CuspyModelReceiveDto;
import com.prinono.dentalstation.entity.dto.cuspy.CuspyOrderSendDto;
import com.prinono.dentalstation.entity.dto.cuspy.CuspyToothReceiveDto;
import com.prinono.dentalstation.entity.entity.mongo.Order;
import com.prinono.dentalstation.entity.entity.mongo.OrderModel;
import com.prinono.dentalstation.entity.entity.mongo.cuspy.CuspyStyleUnit;

public interface CuspyParamBuildService {

    /**
     * 构建cuspy的订单参数
     */
    CuspyOrderSendDto buildCuspyOrderSend(String orderId);

    /**
     * 解析牙位参数
     */
    CuspyStyleUnit parseCuspyTooth(CuspyToothReceiveDto cuspyTooth, MaterialDto material);

    /**
     * 解析模型参数
     */
    OrderModel parseCuspyModel(Order order, CuspyToothReceiveDto cuspyTooth, CuspyModelReceiveDto cuspyModel, CuspyStyleUnit cuspyStyleUnit,
                               MaterialDto materialDto, long styleIndex);

}
