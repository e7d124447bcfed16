/*
 * Lists every CAM print file record linked to one CAM id.
 */
package com.prinono.dentalstation.repository;

import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.dentalstation.entity.entity.mongo.OrderCamPrintFile;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class OrderCamPrintFileRepository extends ServiceImpl<OrderCamPrintFile> {


  public List<OrderCamPrintFile> getByCamId(String camId) {
    return lambdaQuery().eq(OrderCamPrintFile::getCamId, camId).list();
  }
}
