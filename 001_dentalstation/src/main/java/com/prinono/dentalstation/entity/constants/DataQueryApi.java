/*
 * Route path strings for the data query endpoints: one shared prefix and two sub paths.
 */
package com.prinono.dentalstation.entity.constants;

/**
 * @Description DataQueryApi常量类
 */
public class DataQueryApi {
    public static final String VIEW_PREFIX = "/dataQuery";

    public static final String ORDER_NUM_FILTER = "/orderNumFilter";

    public static final String ORDER_IMPORT = "/orderExport";

}
