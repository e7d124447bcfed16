/*
 * Carries what a scan needs at start-up: tooth units, opposing-jaw switches, per-jaw abutment,
 * wax-style and screw-retained flags, and order details, as plain fields with Lombok-generated
 * accessors.
 */
package com.prinono.dentalstation.entity.response;

import com.prinono.dentalstation.entity.dto.FullMouthOrderDto;
import com.prinono.dentalstation.entity.dto.OrthoOrderDto;
import com.prinono.dentalstation.entity.dto.ScanStyleUnitDto;
import com.prinono.dentalstation.entity.entity.mongo.OrderScanner;

import java.util.List;

import lombok.Data;

@Data
public class ScanInitRes {

    /**
     * Scan style unit entries for the teeth, kept in the order the caller sets them.
     */
    private List<ScanStyleUnitDto> toothList;

    /**
     * 是否需要显示下牙/上牙/双拱切换（是否对颌）
     */
    private Integer showSpecial;

    /**
     * 是否开启下颌，用于判断是否同步对颌分割结果
     */
    private Boolean judgeSegmentation;

    /**
     * 是否正畸单
     */
    private Boolean isOrthoOrder;

    /**
     * Like every flag here, the abutment flags are boxed Booleans, so an unset flag reads as null
     * rather than false and must be checked before unboxing.
     */
    private Boolean isUpAbutment;

    private Boolean isDownAbutment;

    /**
     * 上颌基台是否需要人工校准
     */
    private Boolean isUpAbutmentManualPosition;

    /**
     * 下颌基台是否需要人工校准
     */
    private Boolean isDownAbutmentManualPosition;

    /**
     * 是否为上颌硅橡胶单
     */
    private Boolean isUpWaxStyle;

    /**
     * 是否为下颌硅橡胶单
     */
    private Boolean isDownWaxStyle;

    /**
     * 是否显示上牙扫描基台模型(默认不显示，需要人工校准时显示)
     */
    private Boolean isUpScrewRetained;

    /**
     * 是否显示下牙扫描基台模型(默认不显示，需要人工校准时显示)
     */
    private Boolean isDownScrewRetained;

    /**
     * 是否显示上牙扫描基台模型(默认不显示，需要人工校准时显示)
     */
    private Boolean isUpScrewRetainedManualPosition;

    /**
     * 是否显示下牙扫描基台模型(默认不显示，需要人工校准时显示)
     */
    private Boolean isDownScrewRetainedManualPosition;

    /**
     * 判断是否已自动开启对颌
     */
    private Boolean isContraJaw;

    private OrthoOrderDto orthoOrder;

    private FullMouthOrderDto fullMouthOrder;

    /**
     * Scanner record from the Mongo entity package, sent inside the response.
     */
    private OrderScanner orderScanner;
}
