package com.prinono.dentalstation.service;

import com.anwen.mongo.model.PageResult;
import com.anwen.mongo.service.IService;
import com.prinono.dentalstation.entity.entity.mongo.CamQueue;
import com.prinono.dentalstation.entity.entity.mongo.OrderCam;
import com.prinono.dentalstation.entity.request.CamQueueSortReq;
import com.prinono.dentalstation.entity.request.CamQueueTopReq;
import com.prinono.dentalstation.entity.request.CncCamReq;
import com.prinono.dentalstation.entity.request.NcBatchCompleteReq;
import com.prinono.dentalstation.entity.response.CncCamItemRes;
import com.prinono.dentalstation.entity.response.MillingQueueRes;
import com.prinono.dentalstation.frame.model.PageQuery;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Queue entries are looked up by device (m_uid or equipmentId) and by cam id. Most status changes
 * take the cam id.
 */
public interface CamQueueService extends IService<CamQueue> {

    /**
     * 获取当前正在加工和排队数量
     *
     * @param m_uid 设备id
     */
    MillingQueueRes getMillInfo(String m_uid);

    /**
     * 根据设备id获取cam队列
     *
     * @param m_uid 设备id
     */
    List<CamQueue> getByEquipmentId(String m_uid);

    /**
     * Batch form of getByEquipmentId for several devices at once.
     */
    List<CamQueue> getByEquipmentIds(List<String> m_uids);

    /**
     * 判断方案是否存在
     *
     * @param camId 方案id
     */
    Boolean judgeCamQueueByEquipmentId(String camId);

    /**
     * 根据sort正序查询cam队列
     *
     * @param m_uid 设备id
     */
    List<CamQueue> getByEquipmentIdSort(String m_uid);

    /**
     * 排序cam队列
     *
     * @param camQueueSortReq 请求
     */
    void sortCamQueue(CamQueueSortReq camQueueSortReq);

    /**
     * 主动补料
     *
     * @param camId 方案id
     */
    void charge(String camId);

    /**
     * 自动补料
     *
     * @param camId 方案id
     */
    void autoCharge(String camId);

    /**
     * 取消补料
     *
     * @param camId 方案id
     */
    void unCharge(String camId);

    /**
     * cnc主动调用
     *
     * @param camId 方案id
     */
    void ncComplete(String camId);

    /**
     * 批量铣削完成
     */
    void ncBatchComplete(NcBatchCompleteReq ncBatchCompleteReq);

    void notSpecNcComplete(NcBatchCompleteReq ncBatchCompleteReq);

    /**
     * 方案自动完成
     */
    void autoComplete(String camId);

    void autoNotStarted(String camId);

    /**
     * 加工模块主动调用
     *
     * @param camId 方案id
     */
    void camQueueComplete(String camId);

    /**
     * 根据方案id查询方案队列
     *
     * @param camId 方案id
     * @return 方案队列
     */
    CamQueue getByCamId(String camId);

    /**
     * Accepts any Collection of cam ids, not only a List.
     */
    List<CamQueue> getByCamIds(Collection<String> camIds);

    /**
     * 更新方案队列状态
     *
     * @param camId 方案id
     * @param type  状态
     */
    void updateStatus(String camId, int type);

    /**
     * Sets status and sort together. It is keyed by sysCloudEmbryopieceId rather than camId.
     */
    void updateCamQueueStatusWithSort(String sysCloudEmbryopieceId, Integer type, Integer sort);

    Boolean resetQueue(String equipmentId);

    /**
     * 查询方案队列最大顺序
     *
     * @param equipmentId 设备id
     * @return 最大顺序
     */
    int getCamQueueMaxSort(String equipmentId);

    /**
     * 添加到方案队列
     *
     * @param orderCam cam
     * @return 状态
     */
    String addCamQueue(OrderCam orderCam);

    /**
     * 查询非指定加工方案
     *
     * @param cncCamReqPageQuery 分页查询请求
     * @return 分页
     */
    PageResult<CncCamItemRes> getNotSpecifiedCamQueue(PageQuery<CncCamReq> cncCamReqPageQuery);

    List<Integer> notSpecNcEquipmentTypeList();

    /**
     * Same lookup as getCamQueueMaxSort, but the boxed Integer allows null where the int version
     * cannot.
     */
    Integer getCamQueueMaxSortByEquipmentId(String equipmentId);

    /**
     * getNextCamQueue and getFirst both pick one entry per device; keep their ordering rules
     * aligned.
     */
    CamQueue getNextCamQueue(String equipmentId);

    Integer getCamQueueMinSort(String equipmentId);

    /**
     * Writes one entry's sort value, keyed by cam id.
     */
    void updateCamQueueSort(String camId, Integer sort);

    /**
     * Because the input is a Set, duplicate cam ids are queried only once.
     */
    List<CamQueue> getUnFinishedByCamIds(Set<String> camIds);

    CamQueue getFirst(String equipmentId);

    String checkCamQueueSort(CamQueueTopReq camQueueTopReq);

    List<CamQueue> getNotCompleteByEquipmentIds(Collection<String> equipmentIds);

    /**
     * Returns a Set, so repeated cam ids appear only once.
     */
    Set<String> getCamIds();
}
