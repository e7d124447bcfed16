/*
 * Records CNC machining events against a CAM and its NC file, and serves them as filtered pages.
 * The record methods copy a snapshot of CAM fields through baseBuild. recordP4 also stores the
 * collet ids of the NC file's jigs. getCncHistory filters by equipment and optional literal
 * substrings, sorts newest first, and then attaches each entry's NC file with a single batched
 * lookup.
 */
package com.prinono.dentalstation.service.impl;

import com.aliyuncs.utils.StringUtils;
import com.anwen.mongo.model.PageResult;
import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.dentalstation.entity.entity.mongo.CncHistory;
import com.prinono.dentalstation.entity.entity.mongo.OrderCam;
import com.prinono.dentalstation.entity.entity.mongo.OrderCamJig;
import com.prinono.dentalstation.entity.entity.mongo.OrderCamNcFile;
import com.prinono.dentalstation.entity.request.CncHistoryReq;
import com.prinono.dentalstation.entity.response.CncHistoryRes;
import com.prinono.dentalstation.frame.model.PageQuery;
import com.prinono.dentalstation.service.CncHistoryService;
import com.prinono.dentalstation.service.EquipmentService;
import com.prinono.dentalstation.service.OrderCamJigService;
import com.prinono.dentalstation.service.OrderCamNcFileService;
import com.prinono.dentalstation.service.OrderCamService;
import com.prinono.dentalstation.util.BeanCopierUtil;
import com.prinono.dentalstation.util.DateUtil;
import com.prinono.dentalstation.util.MongoHelper;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class CncHistoryServiceImpl extends ServiceImpl<CncHistory> implements CncHistoryService {
    @Autowired
    private MongoHelper mongoHelper;
    @Autowired
    private OrderCamService orderCamService;
    @Autowired
    private OrderCamNcFileService orderCamNcFileService;
    @Autowired
    private OrderCamJigService orderCamJigService;
    @Autowired
    private EquipmentService equipmentService;

    @Override
    public void record(String equipmentId, String camId, String ncFileId) {
        // The CAM must exist, because baseBuild dereferences it and a null CAM throws
        // NullPointerException.
        OrderCam orderCam = orderCamService.getById(camId);
        CncHistory cncHistory = baseBuild(orderCam, equipmentId, camId, ncFileId);
        save(cncHistory);
    }

    @Override
    public void recordP4(String equipmentId, String camId, String ncFileId) {
        OrderCam orderCam = orderCamService.getById(camId);
        CncHistory cncHistory = baseBuild(orderCam, equipmentId, camId, ncFileId);
        // The collet ids of the NC file's jigs are joined with commas. For example, collets 3 and
        // 7 give "3,7", and no jigs give an empty string.
        List<OrderCamJig> jigList = orderCamJigService.getByNcIds(Collections.singleton(ncFileId));
        List<String> colletIds = jigList.stream().map(OrderCamJig::getColletId).map(String::valueOf).toList();
        cncHistory.setCollet(String.join(",",colletIds));
        save(cncHistory);
    }

    /**
     * Copies name, batch, silo and lab numbers from the CAM at recording time, so later changes to
     * the CAM do not alter earlier history.
     */
    private CncHistory baseBuild(OrderCam orderCam,String equipmentId, String camId, String ncFileId){
        CncHistory cncHistory = new CncHistory();
        cncHistory.setEquipmentId(equipmentId);
        cncHistory.setCamId(camId);
        cncHistory.setCamName(orderCam.getCamName());
        cncHistory.setBatch(orderCam.getBatch());
        cncHistory.setNcFileId(ncFileId);
        cncHistory.setSilo(orderCam.getSilo());
        cncHistory.setLabNums(orderCam.getLabNums());
        cncHistory.setGmtCreate(DateUtil.nowByStamp());
        return cncHistory;
    }

    @Override
    public PageResult<CncHistoryRes> getCncHistory(PageQuery<CncHistoryReq> pageQuery) {
        CncHistoryReq filter = pageQuery.getFilter();
        Query query = new Query();
        Criteria criteria = new Criteria();
        // The equipment match is always applied, even when the filter's equipmentId is null.
        // Entries without an NC file id are excluded.
        criteria.and("equipmentId").is(filter.getEquipmentId());
        criteria.and("ncFileId").ne(null);
        if (!StringUtils.isEmpty(filter.getBatch())) {
            // Pattern.quote turns the input into a literal substring match. For example, "A.1"
            // matches only "A.1" and not "AX1".
            criteria.and("batch").regex(Pattern.quote(filter.getBatch()));
        }
        if (!StringUtils.isEmpty(filter.getLabNums())) {
            criteria.and("labNums").regex(Pattern.quote(filter.getLabNums()));
        }
        query.addCriteria(criteria);
        // Newest entries come first. The page's own sort is passed to the helper separately.
        query.with(Sort.by(Sort.Order.desc("gmtCreate")));
        PageResult<CncHistory> page = mongoHelper.pageQuery(query,
                pageQuery.getSort(), CncHistory.class, pageQuery.getSize(), pageQuery.getCurrent());
        List<CncHistoryRes> list = BeanCopierUtil.copyList(page.getContentData(), CncHistoryRes.class);
        // The NC file details are attached after copying, because the response type carries the
        // ncFile field.
        setNcFileInfo(list);
        return new PageResult<>(page.getPageNum(), page.getPageSize(), page.getTotalSize(), page.getTotalPages(), list);
    }

    private void setNcFileInfo(List<CncHistoryRes> list) {
        if (CollectionUtils.isEmpty(list)){
            return;
        }
        // Duplicate NC file ids collapse into one set, so one getIdMap call serves the whole page.
        // Ids with no match leave ncFile null.
        Set<String> ncFileIds = list.stream().map(CncHistory::getNcFileId).collect(Collectors.toSet());
        Map<String, OrderCamNcFile> idMap = orderCamNcFileService.getIdMap(ncFileIds);
        for (CncHistoryRes res : list) {
            res.setNcFile(idMap.get(res.getNcFileId()));
        }
    }
}
