package com.prinono.dentalstation.entity.response;

import com.prinono.dentalstation.entity.dto.OrderCadDto;
import com.prinono.dentalstation.entity.dto.OrderScannerDto;
import com.prinono.dentalstation.entity.entity.mongo.Order;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
* Order item response entity, inherits from Order, includes additional operation, tooth and device info
*/
@Data
@EqualsAndHashCode(callSuper = true)
public class OrderItemRes extends Order {

    /**
     * Operation staff avatar
     */
    private String operationStaffLogo;

    /**
     * Tooth model info list (simplified)
     */
    private List<SimpleOrderStyleUnitItemRes> toothList;

    /**
     * Cuspy order info
     */
    private CuspyOrderItemRes cuspyOrder;

    /**
     * Scanner device info
     */
    private OrderScannerDto scannerInfo;

    /**
     * CAD info
     */
    private OrderCadDto orderCadInfo;

    /**
     * Whether the auto CAM result is waiting for confirmation
     */
    private Boolean autoCamToBeConfirmed;

    /**
     * Whether the order has been sent back
     */
    private Boolean isGoBack;

    /**
     * Name of the staff who sent the order back
     */
    private String goBackStaffName;

    /**
     * Scan operation staff job number
     */
    private String scanOperationStaffJobNumber;

    /**
     * Scan operation staff name
     */
    private String scanOperationStaffName;

    /**
     * Scan operation staff avatar
     */
    private String scanOperationStaffLogo;

    /**
     * CAD operation staff job number
     */
    private String cadOperationStaffJobNumber;

    /**
     * CAD operation staff name
     */
    private String cadOperationStaffName;

    /**
     * CAD operation staff avatar
     */
    private String cadOperationStaffLogo;
}
