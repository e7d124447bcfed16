/*
 * Holds one order record mapped through the com.anwen.mongo library, with Lombok @Data generating
 * getters, setters, equals, hashCode and toString for every field, so callers read and write it
 * directly.
 */
package com.prinono.dentalstation.entity.entity.mongo;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;
import com.prinono.dentalstation.entity.dto.FullMouthOrderDto;
import com.prinono.dentalstation.entity.dto.JewelryOrderDto;
import com.prinono.dentalstation.entity.dto.OrthoOrderDto;

import java.util.List;

import lombok.Data;

@Data
public class Order {

    /**
     * The ID annotation with AUTO type leaves this id for the mapping library to fill in when
     * saving.
     */
    @ID(type = IdTypeEnum.AUTO)
    private String id;

    private String orderNum;

    private String labOrderNum;

    private Integer orderType;

    private String tech;

    private String boxNum;

    private Long deliverTime;

    private String labMemo;

    private String customerId;

    private String customerName;

    private String contacts;

    private String telephone;

    private String patientName;

    /**
     * Although deprecated, this field is still stored and exposed through the generated accessors.
     */
    @Deprecated
    private Integer orderStatus;

    private String operationStaffId;

    private String operationStaffName;

    private Boolean isUrgent;

    private Boolean isDownloadModel;

    private Boolean isSyncComplete;

    private Boolean isExpatriateOut;


    private Integer updentalOrderId;

    private List<String> updentalScanPathList;

    private Integer backupStatus;

    @Deprecated
    private List<String> preScanItem;

    private Integer scanStatus;

    private Integer cadStatus;

    private String createTech;

    private JewelryOrderDto jewelryOrder;

    private OrthoOrderDto orthoOrder;

    private FullMouthOrderDto fullMouthOrder;

    private Integer aiCrownDeductionQuantity;

    private Long gmtCreate;

    private Long gmtDelete;

    /**
     * Boolean and Integer wrapper fields may be null, so callers must handle null as well as the
     * set values.
     */
    private Boolean isDelete;

}
