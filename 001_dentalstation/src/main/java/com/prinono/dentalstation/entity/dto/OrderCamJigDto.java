/*
 * Extends OrderCamJig with NC file data; Lombok's equals and hashCode also compare the inherited
 * OrderCamJig fields.
 */
package com.prinono.dentalstation.entity.dto;

import com.prinono.dentalstation.entity.entity.mongo.OrderCamJig;
import com.prinono.dentalstation.entity.entity.mongo.OrderCamNcFile;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = true)
@Data
public class OrderCamJigDto extends OrderCamJig {

    /**
     * Single-file field kept beside ncFileList; code that uses it gets deprecation warnings.
     */
    @Deprecated
    private OrderCamNcFile ncFile;

    private List<OrderCamNcFile> ncFileList;

}
