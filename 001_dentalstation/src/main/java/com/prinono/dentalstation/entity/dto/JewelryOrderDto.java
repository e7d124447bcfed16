/*
 * Lombok-generated holder carrying one integer data-dictionary value for a jewelry order.
 */
package com.prinono.dentalstation.entity.dto;

import lombok.Data;

@Data
public class JewelryOrderDto {

    /**
     * 侧面镶嵌扫描模型,数据字典值
     */
    private Integer jewelrySideScan;
}
