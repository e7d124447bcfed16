/*
 * Mongo document recording one automatic scheduling batch for a lab order: the linked order, box
 * and staff, the model ids requested, counts of models found, newly scheduled and previously
 * scheduled, and the ids not found. Lombok's Data generates its getters, setters, equals, hashCode
 * and toString.
 */
package com.prinono.dentalstation.entity.entity.mongo;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;
import com.prinono.dentalstation.entity.dto.autocam.AutoCamNoFoundModelDto;

import java.util.List;

import lombok.Data;

@Data
public class AutoCamBatch {
    /**
     * Marks the document key; the AUTO type leaves generating the id to the mongo library.
     */
    @ID(type = IdTypeEnum.AUTO)
    private String id;
    /*
    * 联动订单id
    * */
    private String orderId;
    /*
    * 系统加工单id
    * */
    private String labOrderNum;
    /*
    * 加工单产品盒子码
    * */
    private String boxNum;

    /*
    * 模型第三方id
    * */
    private List<String> modelIds;
    /*
     *最后一次排产时间
     * */
    private Long lastCamTime;
    /*
    * 员工id
    * */
    private String staffId;
    /*
    * 该客户姓名
    * */
    private String customerName;
    /*
    * 该客户id
    * */
    private String customerId;
    /*
    * 0排产中 1异常 2排产完成
    * */
    private Integer status;


    private Long gmtCreate;
    /*
    * 排产总数量
    * */
    private Integer count;
    /*
    * 加工单查询到数量
    * */
    private Integer findCount;
    /*
    * 新排产数量
    * */
    private Integer newCamCount;
    /*
    * 旧排产数量
    * */
    private Integer oldCamCount;
    /*
    * 未查询到的模型id
    * */
    private List<String> noFoundModelIds;

    /**
     * Lombok keeps the leading capital, so the accessors are getAutoCamNoFoundModels and
     * setAutoCamNoFoundModels.
     */
    private List<AutoCamNoFoundModelDto> AutoCamNoFoundModels;

    private Integer type;
}
