/*
 * Declares the blank (milling stock) operations: saving, updating, deleting and paging blanks,
 * marking them exhausted, and adjusting used counts from the CAM side. Other operations link
 * blanks to CAM plans, filter used materials, specifications and heights, and find candidate
 * blanks by area. The remaining lookups resolve blanks, jig names and details from CAM or blank
 * ids. judgeBatch marks a batch complete once all its blanks are finished and reports whether it
 * did.
 */
package com.prinono.dentalstation.service;

import com.anwen.mongo.model.PageResult;
import com.prinono.dentalstation.entity.dto.BlankDetailDto;
import com.prinono.dentalstation.entity.dto.BlankPageItemDto;
import com.prinono.dentalstation.entity.entity.mongo.Blank;
import com.prinono.dentalstation.entity.entity.mongo.OrderCam;
import com.prinono.dentalstation.entity.entity.mongo.UserMaterial;
import com.prinono.dentalstation.entity.request.AddCamReq;
import com.prinono.dentalstation.entity.request.AddCamSysEmbryopieceReq;
import com.prinono.dentalstation.entity.request.BlankNumReq;
import com.prinono.dentalstation.entity.request.BlankPageReq;
import com.prinono.dentalstation.entity.request.BlankSpecificationIdsReq;
import com.prinono.dentalstation.entity.request.BlankUsedFilterReq;
import com.prinono.dentalstation.entity.request.HistoryCamPageReq;
import com.prinono.dentalstation.entity.request.SaveBlankReq;
import com.prinono.dentalstation.entity.response.BlankNumRes;
import com.prinono.dentalstation.entity.response.BlankSpecificationRes;
import com.prinono.dentalstation.entity.response.CamDetailResp;
import com.prinono.dentalstation.entity.response.OrderCamResp;
import com.prinono.dentalstation.frame.model.PageQuery;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

public interface BlankService {

    /**
     * 保存毛坯
     * @param req 毛坯保存请求 ，需要包含详细的材料与尺寸信息
     * */
    void saveBlank(SaveBlankReq req);

    /**
     * 修改毛坯
     * @param req 毛坯更新请求，包括id及相关字段
     * */
    void updateBlank(SaveBlankReq req);

    /**
     * 加工端修改毛坯使用的数量
     * @param blank 毛坯对象
     * */
    void updateBlankForCam(Blank blank);

    /**
     * 根据ID删除毛坯
     * @param id 毛坯数据的标识id
     * */
    void deleteById(String id);

    /**
     * 更新毛坯的用完状态
     * @param id 毛坯id
     * @param exhausted 是否已用完
     * */
    void updateExhausted(String id, boolean exhausted);

    /**
     * 分页查询毛坯列表
     * @param pageQuery 分页查询对象
     * @return 分页响应毛坯列表
     * */
    PageResult<BlankPageItemDto> page(PageQuery<BlankPageReq> pageQuery);

    /**
     * Saves a blank from an add-CAM embryo-piece request in the context of an existing OrderCam
     * and returns a String.
     */
    String saveBlankForAddCam(AddCamSysEmbryopieceReq addCamSysEmbryopieceReq, OrderCam orderCam);

    PageResult<OrderCamResp> historyBlankPage(PageQuery<HistoryCamPageReq> historyCamPageReqPageQuery);

    AddCamReq getAddCamReq(String blankId);

    /**
     * The three used-filter queries take the same BlankUsedFilterReq and each return one facet:
     * user materials, specification strings or BigDecimal heights.
     */
    List<UserMaterial> usedUserMaterialList(BlankUsedFilterReq usedFilterReq);

    List<String> usedSpecificationList(BlankUsedFilterReq usedFilterReq);

    List<BigDecimal> usedHeightList(BlankUsedFilterReq usedFilterReq);

    /**
     * Looks up blanks by width and depth as BigDecimal, narrowed by user material id and machine
     * type, with a Set of blank ids as a further filter.
     */
    List<Blank> getByArea(BigDecimal width, BigDecimal depth, String userMaterialId, Long machineType, Set<String> blankIds);

    BlankNumRes getBlankNum(BlankNumReq blankNumReq);

    /**
     * Turns a blank and its user material into the same request type that saveBlankForAddCam
     * accepts.
     */
    AddCamSysEmbryopieceReq getAddCamSysEmbryopieceReq(Blank blank, UserMaterial userMaterial);

    CamDetailResp getByBlankId(String blankId);

    BlankDetailDto getDetailById(String id);

    String getJigNameByCamId(String camId);

    Blank getByCamId(String camId);

    /**
     * 判断所有毛坯是否都已完成,若完成,置为完成
     * @param batchId 批次id
     * @param blankId 毛坯id
     * @return 若完成true，反之false
     * */
    Boolean judgeBatch(String batchId, String blankId);

    List<BlankSpecificationRes> getSpecifications(BlankSpecificationIdsReq machineTypeIds);
}
