/*
 * Bundles one outgoing order's base data, per-tooth list, scan file data and CAD parameters;
 * Lombok @Data generates its accessors.
 */
package com.prinono.dentalstation.entity.dto.cuspy;

import java.util.List;

import lombok.Data;

@Data
public class CuspyOrderSendDto {

    // 订单基本信息
    private CuspyOrderBaseSendDto linkOrderBaseDto;

    // 牙齿信息
    private List<CuspyToothSendDto> teeth;

    // 扫描文件信息
    private CuspyFileDto scanFiles;

    // CAD 参数信息
    private CuspyCadParamSendDto linkOrderCadParamDto;
}
