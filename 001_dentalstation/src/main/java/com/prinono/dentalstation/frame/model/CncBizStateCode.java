/*
 * Business CNC state codes 5001 to 5003, each pairing a number with a message, exposed through the
 * getters of the CncStateCode interface from the network handler library.
 */
package com.prinono.dentalstation.frame.model;

import com.prinono.cnc.networkhandler.model.enums.CncStateCode;

public enum CncBizStateCode implements CncStateCode {

    EQUIPMENT_NOT_BIND(5001, "加工机未绑定"),

    CNC_QUEUE_NOT_EXISTS(5002, "nc队列不存在"),
    UNKNOWN_EQUIPMENT_TYPE(5003, "未知加工机类型");

    private final int code;
    private final String msg;

    CncBizStateCode(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public String getMsg() {
        return msg;
    }

}
