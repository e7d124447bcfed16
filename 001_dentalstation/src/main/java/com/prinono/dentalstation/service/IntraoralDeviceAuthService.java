/*
 * Declares authorisation of intraoral devices. It covers init with a String argument, syncing and
 * checking all devices, checking one device's decrypt status by id, decrypting an OrderModel, and
 * applying a device by id.
 */
package com.prinono.dentalstation.service;

import com.prinono.dentalstation.entity.entity.mongo.OrderModel;
import com.prinono.dentalstation.entity.response.CheckIntraoralDecryptRes;

public interface IntraoralDeviceAuthService {

    void init(String s);

    void syncAll();

    void checkAll();

    /**
     * 检查授权状态
     */
    CheckIntraoralDecryptRes checkDecryptStatus(String intraoralId);

    /**
     * 检验和解密
     */
    void decryptModel(OrderModel orderModel);

    void applyDevice(String id);
}
