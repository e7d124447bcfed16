/*
 * Declares the service for OrderFile entities on the mongo library's generic IService. It adds
 * saves, reads and deletes keyed by order id and, where given, an Integer type.
 */
package com.prinono.dentalstation.service;

import com.anwen.mongo.service.IService;
import com.prinono.dentalstation.entity.entity.mongo.OrderFile;

import java.util.List;

/**
 * <p>
 * 订单文件路径 服务类
 * </p>
 */
public interface OrderFileService extends IService<OrderFile> {

    void saveOrderFile(String orderId, List<String> filePathList, Integer type);

    void saveOrderFile(String orderId, String filePath, Integer type);

    List<OrderFile> getOrderFile(String orderId, Integer type);

    List<OrderFile> getOrderFile(String orderId);

    void deleteOrderFile(String orderId);

    void deleteOrderFile(List<String> orderIds);
}
