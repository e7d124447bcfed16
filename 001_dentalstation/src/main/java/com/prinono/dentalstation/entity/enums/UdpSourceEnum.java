/*
 * Numbers the Udp sources 0 to 4. getNoCodes builds a new mutable list [0, 2, 3] on each call,
 * leaving out CNC and LABDENTALSTATION, so a caller can change it without affecting others.
 */
package com.prinono.dentalstation.entity.enums;

import java.util.ArrayList;
import java.util.List;

public enum UdpSourceEnum {

    OLD(0),

    CNC(1),

    SOREAL(2),

    DENTALHOUSE(3),

    LABDENTALSTATION(4)
    ;

    public final int code;

    UdpSourceEnum(int code) {
        this.code = code;
    }

    public static List<Integer> getNoCodes() {
        List<Integer> list = new ArrayList<>();
        list.add(OLD.code);
        list.add(SOREAL.code);
        list.add(DENTALHOUSE.code);
        return list;
    }
}
