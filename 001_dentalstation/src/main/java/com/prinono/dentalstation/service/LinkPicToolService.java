/*
 * Declares image measurement on a base64-encoded picture, with each result returned as a
 * BigDecimal array: contour area and perimeter, or bounding-box width and height.
 */
package com.prinono.dentalstation.service;

import java.math.BigDecimal;

public interface LinkPicToolService {

    /**
     * 计算图片轮廓的面积和周长，传入的参数是一个图片的base64
     */
    BigDecimal[] calcAreaAndPerimeterEx(String base64);

    /**
     * 获取图片的最小包围盒宽高，传入的参数是一个图片的base64
     */
    BigDecimal[] calcBoundingBox(String base64);
}
