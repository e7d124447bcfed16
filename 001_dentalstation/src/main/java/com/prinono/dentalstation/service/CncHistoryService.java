/*
 * Declares recording of CNC device history through two entry points, one keyed by machine code and
 * a P-series one keyed by equipment id. Each stores a method name and request text. It also
 * declares paged retrieval of the records on top of the mongo IService base.
 */
package com.prinono.dentalstation.service;

import com.anwen.mongo.model.PageResult;
import com.anwen.mongo.service.IService;
import com.prinono.dentalstation.entity.entity.mongo.CncHistory;
import com.prinono.dentalstation.entity.request.CncHistoryReq;
import com.prinono.dentalstation.entity.response.CncHistoryRes;
import com.prinono.dentalstation.frame.model.PageQuery;

public interface CncHistoryService extends IService<CncHistory> {

    /**
     * 记录设备历史记录
     */
    void record(String machineCode, String method, String request);

    /**
     * p系列历史记录
     *
     * @param equipmentId 设备ID
     * @param method      方法
     * @param request     请求
     */
    void recordP4(String equipmentId, String method, String request);

    /**
     * 获取cnc历史记录
     *
     * @param cncHistoryReqPageQuery 查询请求
     * @return cnc历史记录分页响应
     */
    PageResult<CncHistoryRes> getCncHistory(PageQuery<CncHistoryReq> cncHistoryReqPageQuery);
}
