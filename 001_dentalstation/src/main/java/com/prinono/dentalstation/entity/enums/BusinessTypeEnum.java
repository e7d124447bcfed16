/*
 * Wraps the business type of an order as the string "2".
 */
package com.prinono.dentalstation.entity.enums;

public enum BusinessTypeEnum {
    ORDER("2");

    private final String status;

    public String getStatus() {
        return status;
    }

    BusinessTypeEnum(String status) {
        this.status = status;
    }
}
