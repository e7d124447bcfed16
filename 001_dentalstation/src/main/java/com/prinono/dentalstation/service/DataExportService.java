/*
 * Declares order export and import. Export rows are built either from a query request or from a
 * list of order numbers, and executeExport returns a DataExportDto. getLocalExportInfo produces an
 * OrderDetailExportDto from a local path, which is the same type that orderImport and
 * importLocalOrder consume. orderImportStop reports with a boolean whether stopping succeeded.
 * Local upload scanning maps LocalImportUploadFileDto inputs to LocalFileDto results, and
 * getExoExportInfo reads export info for one order id.
 */
package com.prinono.dentalstation.service;

import com.prinono.dentalstation.entity.dto.DataExportDto;
import com.prinono.dentalstation.entity.dto.LocalFileDto;
import com.prinono.dentalstation.entity.dto.LocalImportUploadFileDto;
import com.prinono.dentalstation.entity.dto.OrderDetailExportDto;
import com.prinono.dentalstation.entity.request.ExecuteExportReq;
import com.prinono.dentalstation.entity.request.OrderExportQueryReq;
import com.prinono.dentalstation.entity.response.ExoExportRes;
import com.prinono.dentalstation.entity.response.OrderExportInfoRes;
import com.prinono.dentalstation.entity.response.OrderExportRes;

import java.util.List;

public interface DataExportService {

    /**
     * 获取订单导出数据列表
     * @param req 请求参数
     * @return  订单导出数据集合
     */
    List<OrderExportRes> getOrderExportList(OrderExportQueryReq req);

    /**
     * 通过订单号获取订单导出数据
     * @param orderNums 订单号集合
     * @return 订单导出数据集合
     */
    List<OrderExportRes> orderExportListByOrderNums(List<String> orderNums);

    /**
     * 获取订单导出信息
     * @return 订单导出信息
     */
    OrderExportInfoRes getOrderExportInfo();

    /**
     * 导出数据
     */
    DataExportDto executeExport(ExecuteExportReq req);

    /**
     * 订单导入
     * @param orderDetailExportDto 订单导出数据
     */
    void orderImport(OrderDetailExportDto orderDetailExportDto);

    /**
     * 停止
     * @return true 成功
     */
    boolean orderImportStop();

    /**
     * 本地文件订单导出信息
     */
    OrderDetailExportDto getLocalExportInfo(String path);

    /***
     * 本地文件订单导入 并返回生成的压缩包路径
     */
    String importLocalOrder(OrderDetailExportDto req);

    /**
     * 本地文件上传扫描本地文件，上传到后端
     */
    List<LocalFileDto> localImportUploadTask(List<LocalImportUploadFileDto> files);


    /**
     * 指定订单导出信息
     */
     ExoExportRes getExoExportInfo(String orderId);
}
