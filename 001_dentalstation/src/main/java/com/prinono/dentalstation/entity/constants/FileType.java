/*
 * Integer codes that tag the kind of stored file, from order and patient pictures to oral imaging,
 * X-rays and CBCT, each distinct.
 */
package com.prinono.dentalstation.entity.constants;

public class FileType {

    // 订单图片
    public static final Integer ORDER_PICTURE = 1;

    // 患者图片
    public static final Integer PATIENT_PICTURE = 2;

    // 口腔影像
    public static final Integer ORAL_IMAGING = 3;

    // X光片
    public static final Integer X_RAY = 4;

    // CBCT
    public static final Integer CBCT = 5;

    // 正面照（患者不佩戴矫治器）
    public static final Integer PATIENT_PICTURE2 = 6;

}
