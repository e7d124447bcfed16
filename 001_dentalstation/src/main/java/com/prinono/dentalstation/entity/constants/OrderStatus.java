/*
 * Integer codes for an order's production state: 1 making, 2 done.
 */
package com.prinono.dentalstation.entity.constants;

public class OrderStatus {
    // 制作中
    public static final Integer MAKING = 1;

    // 制作完成
    public static final Integer MAKE_DONE = 2;

}
