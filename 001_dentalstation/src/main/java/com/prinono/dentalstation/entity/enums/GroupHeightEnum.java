/*
 * Parses a fixed height-group string once at class load into a map from each group's lower height
 * to its upper height.
 */
package com.prinono.dentalstation.entity.enums;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * 牙科工厂车削高度分组
 */
public class GroupHeightEnum {
    private static final String camGroupHeight="0,10 10,12 12,14 14,16 16,18 18,20 20,22 22,24 24,26 26,28 28,30 30";
    private static final Map<BigDecimal, BigDecimal> map = new HashMap<>();
    static {
        // Splits on spaces and then commas, so "12,14" becomes the entry 12 → 14; the final lone
        // "30" has no upper bound and is stored with a null value. HashMap keeps no key order.
        String[] heights=camGroupHeight.split(" ");
        for (int i = 0; i < heights.length; i++) {
            String h=heights[i];
            String[] hs=h.split(",");
            if(hs.length==2){
                map.put(new BigDecimal(hs[0]), new BigDecimal(hs[1]));
            }else{
                map.put(new BigDecimal(hs[0]), null);
            }
        }
    }

    /**
     * Hands out the same map instance on every call.
     */
    public static Map<BigDecimal, BigDecimal> getMap(){
        return map;
    }
}
