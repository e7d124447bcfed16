/*
 * Lombok bean bundling export data: design info, scan models and margin line.
 */
package com.prinono.dentalstation.entity.response;

import com.prinono.dentalstation.entity.entity.mongo.OrderModel;

import java.util.List;

import lombok.Data;

@Data
public class ExoExportRes {

  private Object designInfo;

  private List<OrderModel> scanModels;

  private OrderModel marginLine;

}
