/*
 * Order model extended with a weight difference held as a string; Lombok equality also compares
 * inherited fields.
 */
package com.prinono.dentalstation.entity.response;

import com.prinono.dentalstation.entity.entity.mongo.OrderModel;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class ModelWeightDto extends OrderModel {

    private String diffWeight;

}
