/*
 * Defines the blank material shapes as fixed constants, each pairing an integer code with a
 * Chinese display label, plus a helper that returns all five as a list.
 */
package com.prinono.dentalstation.entity.enums;

import java.util.ArrayList;
import java.util.List;

public enum EmbryopieceEnum {

    ROUND_CAKES(1, "圆饼"),
    PORCELAIN_CUBE(2,"瓷立方"),
    SQUARE(3,"方形"),
    BAR_STOCK(4, "棒料"),
    RETENTION_RING(5,"固位环");


    private int code;
    private String msg;

    public int getCode() {
        return code;
    }

    /**
     * These setters overwrite fields on the single shared constant, so any change is seen by every
     * caller holding that constant.
     */
    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    private EmbryopieceEnum(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }


    /**
     * Builds a fresh ArrayList on each call in declaration order, so callers may modify the
     * returned list without affecting one another.
     */
    public static List<EmbryopieceEnum> EmbryopieceEnums(){
        List<EmbryopieceEnum> list=new ArrayList<>();
        list.add(ROUND_CAKES);
        list.add(PORCELAIN_CUBE);
        list.add(SQUARE);
        list.add(BAR_STOCK);
        list.add(RETENTION_RING);
        return list;
    }

}
