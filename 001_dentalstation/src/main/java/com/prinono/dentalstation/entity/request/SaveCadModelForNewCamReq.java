/*
 * Mutable request bean pairing a workspace string with a list of OrderModel entries; Lombok's
 * equality compares both fields, including the list elements in order.
 */
package com.prinono.dentalstation.entity.request;

import com.prinono.dentalstation.entity.entity.mongo.OrderModel;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode
public class SaveCadModelForNewCamReq {

    private String workspace;

    private List<OrderModel> orderModels;
}
