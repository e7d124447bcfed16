/*
 * Holds a list of OrderModel records next to color, customer, material and user-material names, as
 * a Lombok @Data bean with generated accessors.
 */
package com.prinono.dentalstation.entity.request;

import com.prinono.dentalstation.entity.entity.mongo.OrderModel;

import java.util.List;

import lombok.Data;

@Data
public class AddOrderModelForNewCam {

    private String colorName;
    private String customerName;
    private String materialName;
    private String userMaterialId;
    private String userMaterialName;

    /**
     * Has no initializer, so it stays null until it is set.
     */
    private List<OrderModel> orderModels;
}
