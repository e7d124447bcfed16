/*
 * Declares the automatic CAM operations. These assemble push data for models, save a batch from
 * CAM ids, authorise CAM, and start full or semi-automatic runs that each return a list of
 * StartAutoCamNewResp. They also rebuild an AddCamReq for a CAM id.
 */
package com.prinono.dentalstation.service;

import com.prinono.dentalstation.entity.dto.autocam.AutoCamPushDto;
import com.prinono.dentalstation.entity.entity.mongo.OrderModel;
import com.prinono.dentalstation.entity.entity.mongo.UserMaterial;
import com.prinono.dentalstation.entity.request.AddCamReq;
import com.prinono.dentalstation.entity.request.CamAuthReq;
import com.prinono.dentalstation.entity.request.StartAutoCamByCamIdReq;
import com.prinono.dentalstation.entity.request.StartSemiAutoCamByCamIdReq;
import com.prinono.dentalstation.entity.request.StartVirtuallyAutoCamReq;
import com.prinono.dentalstation.entity.response.CamAuthResp;
import com.prinono.dentalstation.entity.response.StartAutoCamNewResp;

import java.math.BigDecimal;
import java.util.List;

public interface AutoCamService {

    AutoCamPushDto getAutoModel(List<String> modelIds);

    String saveAutoCamBatch(List<String> camIds);

    CamAuthResp camAuth(CamAuthReq camAuthReq);

    List<StartAutoCamNewResp> startAutoCam(StartVirtuallyAutoCamReq startVirtuallyAutoCamReq);

    List<StartAutoCamNewResp> startAutoCamByCamId(StartAutoCamByCamIdReq startAutoCamByCamIdReq);

    List<StartAutoCamNewResp> startSemiAutoCam(StartSemiAutoCamByCamIdReq startSemiAutoCamByCamIdReq);

    /**
     * Produces one BigDecimal height from the whole list of order models together with the chosen
     * user material.
     */
    BigDecimal getHeightByAll(List<OrderModel> orderModels, UserMaterial userMaterial);

    AddCamReq getAddCamReq(String camId);
}
