/*
 * Declares the persistence and query operations for AutoCam batches on top of the mongo IService
 * base. They cover creating a batch from model ids, adjusting counters, status and last CAM time,
 * and paging, detail and box distribution queries. Most update methods identify a batch by a
 * String batch id.
 */
package com.prinono.dentalstation.service;

import com.anwen.mongo.model.PageResult;
import com.anwen.mongo.service.IService;
import com.prinono.dentalstation.entity.dto.autocam.AutoCamNoFoundModelDto;
import com.prinono.dentalstation.entity.entity.mongo.AutoCamBatch;
import com.prinono.dentalstation.entity.request.AutoCamBatchPageReq;
import com.prinono.dentalstation.entity.request.BoxDistributionReq;
import com.prinono.dentalstation.entity.response.AutoCamBatchDetailInfoResp;
import com.prinono.dentalstation.entity.response.AutoCamBatchResp;
import com.prinono.dentalstation.entity.response.BoxDistributionResp;
import com.prinono.dentalstation.frame.model.PageQuery;

import java.util.List;

public interface AutoCamBatchService extends IService<AutoCamBatch> {

    String saveAutoCamBatch(List<String> modelIds, String tempOrderNumber, Integer batchSize);

    /**
     * updateModelIds is overloaded: this form takes the list first and a String second, while the
     * other form takes a batchId first and a list of order numbers.
     */
    void updateModelIds(List<String> modelId, String s);

    void updateCount(Integer type, String batchId);

    void updateLastCamTime(String batchId);

    void updateFindCount(String batchId, Boolean findExternal);

    void updateSubtractCount(String batchId);

    Boolean judgeFindAll(String camBatch);

    /**
     * The status arrives as a plain Integer even though its parameter is named AutoCamTaskEnum.
     */
    void updateStatus(String camBatch, Integer AutoCamTaskEnum);

    PageResult<AutoCamBatchResp> autoCamBatchPage(PageQuery<AutoCamBatchPageReq> pageReq);

    AutoCamBatchDetailInfoResp getDetailById(String batchId);

    void updateNoFoundModelIds(String batchId, List<String> noFoundModelIds);

    void updateAutoCamNoFoundModels(String equipmentId, List<AutoCamNoFoundModelDto> autoCamNoFoundModels);

    void updateModelIds(String batchId, List<String> orderNumbers);

    void pushAutoCamStatus(String batchId);

    /**
     * Takes no arguments, unlike judgeFindAll, which is scoped to one batch.
     */
    Boolean judgeUnCompleted();

    void deleteById(String id);

    List<BoxDistributionResp> getBoxDistribution(BoxDistributionReq boxDistributionReq);
}
