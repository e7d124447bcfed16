/*
 * Groups one order with its related Mongo records (files, tooth-position units, models, software
 * launch records, materials, scanner and CAD data) in a single mutable bean whose accessors,
 * equals, hashCode and toString come from Lombok's @Data.
 */
package com.prinono.dentalstation.entity.dto;

import com.prinono.dentalstation.entity.entity.mongo.Order;
import com.prinono.dentalstation.entity.entity.mongo.OrderCad;
import com.prinono.dentalstation.entity.entity.mongo.OrderFile;
import com.prinono.dentalstation.entity.entity.mongo.OrderModel;
import com.prinono.dentalstation.entity.entity.mongo.OrderScanner;
import com.prinono.dentalstation.entity.entity.mongo.StartSoftwareRecord;
import com.prinono.dentalstation.entity.entity.mongo.StyleUnit;
import com.prinono.dentalstation.entity.entity.mongo.UserMaterial;

import java.util.List;

import lombok.Data;

/**
 * Generated equals compares every field, and lists element by element, so two exports match only
 * when all nested records are equal.
 */
@Data
public class OrderDetailExportDto {
    private Order order;   /*订单详情*/

    /**
     * No field is initialised, so every list and object stays null until its setter is called.
     */
    private List<OrderFile> orderFileList;     /*报告文件集合*/

    private List<StyleUnit> styleUnitList;   /*牙位选择集合*/

    private List<OrderModel> orderModelList;    /*建模文件集合*/

    private List<StartSoftwareRecord> startSoftwareRecordList;      /*启动软件记录集合*/

    private List<UserMaterial> userMaterialList;      /*订单材料集合*/

    private OrderScanner orderScanner;  /*扫描信息*/

    private OrderCad orderCad;  /*cad 信息*/
}
