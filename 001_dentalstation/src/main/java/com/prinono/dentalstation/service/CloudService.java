/*
 * Declares the calls made to the cloud side for CAM work. These update CAM orders, models and
 * info, and read equipment, specifications, colors and finish materials. They also page cloud CAM
 * models and user materials, download CAD models for a new plan, and fetch MinIO STS data and
 * start parameters. The rest delete and change CAM collections.
 */
package com.prinono.dentalstation.service;

import com.anwen.mongo.model.PageResult;
import com.prinono.dentalstation.entity.dto.AddModelCamCloudDto;
import com.prinono.dentalstation.entity.dto.ColorDto;
import com.prinono.dentalstation.entity.dto.LocalFileCamCloudDto;
import com.prinono.dentalstation.entity.dto.MinioStsDto;
import com.prinono.dentalstation.entity.dto.StartCamParamDto;
import com.prinono.dentalstation.entity.dto.UserMaterialCloudDto;
import com.prinono.dentalstation.entity.request.AutoCamNcProgressReq;
import com.prinono.dentalstation.entity.request.ChangeCamCollectReq;
import com.prinono.dentalstation.entity.request.CloudUpdateCamOrderReq;
import com.prinono.dentalstation.entity.request.DeleteCamCollectReq;
import com.prinono.dentalstation.entity.request.StartCamReq;
import com.prinono.dentalstation.entity.request.ToCamPageCloudReq;
import com.prinono.dentalstation.entity.request.UpdateCamCloudReq;
import com.prinono.dentalstation.entity.request.UpdateCamInfoReq;
import com.prinono.dentalstation.entity.request.UpdateDesignModelReq;
import com.prinono.dentalstation.entity.request.UserMaterialPageReq;
import com.prinono.dentalstation.entity.response.CadCamEmbResp;
import com.prinono.dentalstation.entity.response.CamDigitalModelCloudResp;
import com.prinono.dentalstation.entity.response.EquipmentsForCadCamRes;
import com.prinono.dentalstation.entity.response.SysFinishMaterial;
import com.prinono.dentalstation.entity.response.SysStandardRes;
import com.prinono.dentalstation.frame.model.PageQuery;

import java.util.List;

/**
 * 云端交互接口。
 */
public interface CloudService {

    void updateCamOrder(CloudUpdateCamOrderReq cloudUpdateCamOrderReq);

    /**
     * Takes a list of cloud ids together with the order number they belong to.
     */
    void deleteCamModel(List<String> cloudId, String orderNumber);

    void updateCamInfo(UpdateCamInfoReq updateCamInfoReq);

    List<EquipmentsForCadCamRes> searchCamEquipment();

    CadCamEmbResp searchSpecification();

    /**
     * getcolor returns SysStandardRes items, while getColors below returns ColorDto items; the two
     * are separate lookups.
     */
    List<SysStandardRes> getcolor();

    List<SysFinishMaterial> getFinishMaterial();

    /**
     * Returns nothing, so any progress data travels only inside the request.
     */
    void getAutoCamNcProgress(AutoCamNcProgressReq autoCamNcProgressReq);

    PageResult<CamDigitalModelCloudResp> toCamModelCloudPage(PageQuery<ToCamPageCloudReq> toCamPageReqPageQuery);

    //加方案本地方法
    List<LocalFileCamCloudDto> cadModelDownload(List<String> camModelIds);

    AddModelCamCloudDto addDesignModelByCam(AddModelCamCloudDto addModelReq);

    MinioStsDto getCamMinioStsDto();

    List<ColorDto> getColors();

    void updateCamCloud(UpdateCamCloudReq req);

    PageResult<UserMaterialCloudDto> userMaterialPage(PageQuery<UserMaterialPageReq> toCamPageReqPageQuery);

    void updateDesignModel(List<UpdateDesignModelReq> updateDesignModelReqs);

    StartCamParamDto getStartCamParam(StartCamReq startCamReq);

    /**
     * Returns a Long NC batch id and takes no arguments.
     */
    Long getNcBatchId();

    void deleteCamCollet(DeleteCamCollectReq deleteCamCollectReq);

    void changeCamCollect(ChangeCamCollectReq changeCamCollectReq);

}
