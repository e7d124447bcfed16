// Part of a small stand-in for the maker's CNC library (own code written from the station's callers).
package com.prinono.cnc.networkhandler.model.enums;

/**
 * A failure code with its message, answered to the device.
 */
public interface CncStateCode {

    int getCode();

    String getMsg();
}
