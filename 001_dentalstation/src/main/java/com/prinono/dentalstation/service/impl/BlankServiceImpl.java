/*
 * Manages blank stock records in MongoDB. It creates blanks in batches, edits them, and handles
 * deletion and the exhaustion flag, handing off to the CAM order service when a blank carries a
 * camId. It builds paged listings filled in with material, color, image and area data, and a
 * history page that merges a recommended-height query with the regular filter query. Related names
 * such as colors, user materials, jigs and machine configs are loaded in bulk into id maps before
 * responses are filled. getRecommendList removes entries from the request's cadModelHeights, so
 * historyBlankPage calls it before getHistoryCamQuery builds the paged query.
 */
package com.prinono.dentalstation.service.impl;

import com.aliyuncs.utils.StringUtils;
import com.anwen.mongo.conditions.query.LambdaQueryChainWrapper;
import com.anwen.mongo.model.PageResult;
import com.prinono.dentalstation.entity.dto.BlankDetailDto;
import com.prinono.dentalstation.entity.dto.BlankPageItemDto;
import com.prinono.dentalstation.entity.dto.HistoryCamDto;
import com.prinono.dentalstation.entity.entity.mongo.Blank;
import com.prinono.dentalstation.entity.entity.mongo.Color;
import com.prinono.dentalstation.entity.entity.mongo.OrderCam;
import com.prinono.dentalstation.entity.entity.mongo.UserMaterial;
import com.prinono.dentalstation.entity.entity.mongo.strategy.StrategyJig;
import com.prinono.dentalstation.entity.entity.mongo.strategy.StrategyMachineConfig;
import com.prinono.dentalstation.entity.enums.EmbryopieceEnum;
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
import com.prinono.dentalstation.frame.model.GlobalException;
import com.prinono.dentalstation.frame.model.PageQuery;
import com.prinono.dentalstation.frame.model.SortModel;
import com.prinono.dentalstation.frame.model.StateCode;
import com.prinono.dentalstation.repository.BlankRepository;
import com.prinono.dentalstation.repository.ColorRepository;
import com.prinono.dentalstation.repository.StrategyJigRepository;
import com.prinono.dentalstation.repository.StrategyMachineConfigRepository;
import com.prinono.dentalstation.service.BlankService;
import com.prinono.dentalstation.service.EmbryopieceService;
import com.prinono.dentalstation.service.OrderCamJigService;
import com.prinono.dentalstation.service.OrderCamService;
import com.prinono.dentalstation.service.StrategyService;
import com.prinono.dentalstation.service.UserMaterialService;
import com.prinono.dentalstation.service.builder.BlankBuilder;
import com.prinono.dentalstation.util.BeanCopierUtil;
import com.prinono.dentalstation.util.MongoHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bson.types.Decimal128;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationOperation;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;
import org.springframework.data.mongodb.core.aggregation.LookupOperation;
import org.springframework.data.mongodb.core.aggregation.MatchOperation;
import org.springframework.data.mongodb.core.aggregation.SortOperation;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

@Service
public class BlankServiceImpl implements BlankService {

    @Autowired
    private BlankBuilder blankBuilder;
    @Autowired
    private BlankRepository blankRepository;
    @Autowired
    private OrderCamService orderCamService;
    @Autowired
    private UserMaterialService userMaterialService;
    @Autowired
    private OrderCamJigService orderCamJigService;
    /**
     * Used directly for the orderCam aggregation in getByArea and for the unpaged
     * recommended-height finds in getRecommendList.
     */
    @Autowired
    private MongoTemplate mongoTemplate;
    /**
     * Runs the paged history query in historyBlankPage.
     */
    @Autowired
    private MongoHelper mongoHelper;
    @Autowired
    private EmbryopieceService embryopieceService;
    @Autowired
    private StrategyJigRepository strategyJigRepository;
    @Autowired
    private StrategyMachineConfigRepository strategyMachineConfigRepository;
    @Autowired
    private ColorRepository colorRepository;
    @Autowired
    private StrategyService strategyService;

    /**
     * Stores req.getCount() blanks built from one request, so every saved document carries the
     * same batch. A count of 0 returns without touching the repository, and a count above 1000
     * throws before any blank is built.
     */
    @Override
    public void saveBlank(SaveBlankReq req) {
        // 入库不可大于1000个
        if (req.getCount() == 0) {
            return;
        }
        if (req.getCount() > 1000) {
            throw GlobalException.except(StateCode.BLANK_SAVE_OVER_LIMIT);
        }
        // buildNew runs once, and each list element comes from BeanCopierUtil.copy of that single
        // built blank.
        Blank blank = blankBuilder.buildNew(req);
        List<Blank> blanks = new ArrayList<>(req.getCount());
        for (int i = 0; i < req.getCount(); i++) {
            blanks.add(BeanCopierUtil.copy(blank, Blank.class));
        }
        // The count is at least 1 at this point, so getFirst always has an element. Because all
        // copies share a batch, one lookup covers the whole list, and an existing blank with that
        // batch aborts before saveBatch.
        Blank byBatch = blankRepository.getByBatch(blanks.getFirst().getBatch());
        if (!ObjectUtils.isEmpty(byBatch)) {
            throw GlobalException.except(StateCode.BLANK_BATCH_REPEAT);
        }
        blankRepository.saveBatch(blanks);
    }

    /**
     * Only a blank that exists and has no camId can be edited through this path.
     */
    @Override
    public void updateBlank(SaveBlankReq req) {
        Blank oldBlank = blankRepository.getById(req.getId());
        if (oldBlank == null) {
            throw GlobalException.except(StateCode.BLANK_NOT_EXISTS);
        }
        if (oldBlank.getCamId() != null) {
            throw GlobalException.except(StateCode.BLANK_IN_USE);
        }
        // The uniqueness check runs only when the batch changes, so saving a blank with its own
        // unchanged batch is not treated as a duplicate of itself.
        if (!oldBlank.getBatch().equals(req.getBatch())) {
            Blank byBatch = blankRepository.getByBatch(req.getBatch());
            if (!ObjectUtils.isEmpty(byBatch)) {
                throw GlobalException.except(StateCode.BLANK_BATCH_REPEAT);
            }
        }
        Blank blank = blankBuilder.buildExists(req);
        blankRepository.updateById(blank);
    }

    /**
     * The caller's blank id is ignored and replaced by the id of the stored record found for its
     * camId. ROUND_CAKES and RETENTION_RING shapes are found by camId alone, and every other shape
     * by camId plus colletId.
     */
    @Override
    public void updateBlankForCam(Blank blank) {
        // 若是圆饼或者冠环，根据camId更新
        if (blank.getShapeType().intValue() == EmbryopieceEnum.ROUND_CAKES.getCode() || blank.getShapeType().intValue() == EmbryopieceEnum.RETENTION_RING.getCode()) {
            Blank roundBlank = blankRepository.getRoundByCamId(blank.getCamId());
            blank.setId(roundBlank.getId());
            blankRepository.updateById(blank);
            return;
        }
        Blank blankColletId = blankRepository.getByCamIdAndColletId(blank.getCamId(), blank.getColletId());
        blank.setId(blankColletId.getId());
        blankRepository.updateById(blank);
    }

    /**
     * Missing or already deleted blanks are a no-op. A blank with a camId and isExhausted true is
     * rejected. A blank with a camId and isExhausted false is removed together with its cam by
     * orderCamService. Only a blank without a camId is deleted here directly.
     */
    @Override
    public void deleteById(String id) {
        Blank blank = blankRepository.getById(id);
        if (blank == null) {
            return;
        }
        if (Boolean.TRUE.equals(blank.getIsDelete())) {
            return;
        }
        if (blank.getCamId() != null && blank.getIsExhausted()) {
            throw GlobalException.except(StateCode.BLANK_IN_USE);
        }
        if (blank.getCamId() != null) {
            orderCamService.deleteCamAndBlank(blank.getCamId());
            return;
        }
        blankRepository.deleteById(id);
    }
    /**
     * The flag is written directly when the blank has no camId or is a PORCELAIN_CUBE. Otherwise
     * orderCamService updates it through the camId. A missing id is ignored.
     */
    @Override
    public void updateExhausted(String id, boolean exhausted) {
        Blank blank = blankRepository.getById(id);
        if (blank == null) {
            return;
        }
        if (blank.getCamId() == null) {
            blankRepository.updateExhaustedById(id, exhausted);
            return;
        }
        if (blank.getShapeType().intValue() == EmbryopieceEnum.PORCELAIN_CUBE.getCode()) {
            blankRepository.updateExhaustedById(id, exhausted);
            return;
        }
        orderCamService.updateIsExhaustedAndBlank(blank.getCamId(), exhausted);
    }

    /**
     * 列表查询
     */
    @Override
    public PageResult<BlankPageItemDto> page(PageQuery<BlankPageReq> pageQuery) {
        // Translates the filter into a repository lambda query, pages it, then fills the page
        // items with names, images and area percentages taken from bulk lookups.
        BlankPageReq filter = pageQuery.getFilter();
        LambdaQueryChainWrapper<Blank> query = blankRepository.lambdaQuery();
        // useType 1 matches blanks with no camId and isExhausted true, 2 matches blanks with a
        // camId and isExhausted true, and 3 matches isExhausted false whatever the camId. Any
        // other value adds no condition. getBlankNum relies on these three codes.
        if (filter.getUseType() != null) {
            if (filter.getUseType().intValue() == 1) {
                query.eq(Blank::getCamId, null).
                        eq(Blank::getIsExhausted, Boolean.TRUE);
            } else if (filter.getUseType().intValue() == 2) {
                query.ne(Blank::getCamId, null).
                        eq(Blank::getIsExhausted, Boolean.TRUE);
            } else if (filter.getUseType().intValue() == 3) {
                query.eq(Blank::getIsExhausted, Boolean.FALSE);
            }
        }
        if (!StringUtils.isEmpty(filter.getUserMaterialId())) {
            query.eq(Blank::getUserMaterialId, filter.getUserMaterialId());
        }
        if (filter.getShapeType() != null) {
            query.eq(Blank::getShapeType, filter.getShapeType());
        }
        if (!StringUtils.isEmpty(filter.getSpecification())) {
            query.eq(Blank::getSpecification, filter.getSpecification());
        }
        // Soft-deleted blanks are always left out, whatever the filter says.
        query.eq(Blank::getIsDelete, Boolean.FALSE);
        // Sort entries are applied in list order. An entry whose asc is null or false sorts
        // descending.
        for (SortModel sortModel : pageQuery.getSort()) {
            if (Boolean.TRUE.equals(sortModel.getAsc())) {
                query.orderByAsc(sortModel.getField());
            } else {
                query.orderByDesc(sortModel.getField());
            }
        }
        PageResult<Blank> pageResult = blankRepository.page(query, pageQuery.getCurrent(), pageQuery.getSize());
        // An empty page returns totals of 0 with the requested page number and size, and skips all
        // the enrichment lookups.
        if (CollectionUtils.isEmpty(pageResult.getContentData())) {
            return new PageResult<>(pageQuery.getCurrent(), pageQuery.getSize(), 0L, 0L, Collections.emptyList());
        }
        // BlankPageItemDto is a Blank subtype, so the private setters below can read Blank getters
        // from it.
        List<BlankPageItemDto> list = BeanCopierUtil.copyList(pageResult.getContentData(), BlankPageItemDto.class);
        this.setUserMaterialName(list);
        this.setColorName(list);
        this.setImage(list);
        this.setArea(list);
        return new PageResult<>(pageQuery.getCurrent(), pageQuery.getSize(), pageResult.getTotalSize(), pageResult.getTotalPages(), list);
    }

    /**
     * 设置比例
     */
    private void setArea(List<BlankPageItemDto> list) {
        // area is held as a fraction. It is multiplied by 100 and intValue truncates toward zero,
        // so 0.256 gives 25.6 and then "25". A null area leaves areaPercent unset.
        for (BlankPageItemDto item : list) {
            if (item.getArea() != null) {
                int percent = item.getArea().multiply(new BigDecimal(100)).intValue();
                item.setAreaPercent(String.valueOf(percent));
            }
        }
    }

    @Override
    public String saveBlankForAddCam(AddCamSysEmbryopieceReq specification, OrderCam orderCam) {
        // The returned id is read from the same object after the save call.
        Blank blank = blankBuilder.buildForAddCam(specification, orderCam);
        blankRepository.save(blank);
        return blank.getId();
    }

    @Override
    public PageResult<OrderCamResp> historyBlankPage(PageQuery<HistoryCamPageReq> pageQuery) {
        // queryType 1 pages with the plain filter. It becomes 0 only when getRecommendList returns
        // a result with no blanks and judgeRecommend false, which happens when cadModelHeights
        // held just the recommended height. In that case the paged query itself filters on the
        // recommended height and every row is flagged as recommended.
        List<OrderCamResp> allList = new ArrayList<>();
        //是否走推荐算法 1 普通筛选条件查询 0 推荐查询
        int queryType = 1;
        // This must run before getHistoryCamQuery below, because it removes the recommended height
        // from the request's cadModelHeights and the paged query reads the reduced list.
        HistoryCamDto historyCamDto = getRecommendList(pageQuery);
        if (historyCamDto != null && ObjectUtils.isEmpty(historyCamDto.getBlanks()) && !historyCamDto.getJudgeRecommend()) {
            queryType = 0;
        }
        Query query = getHistoryCamQuery(pageQuery, queryType);
        PageResult<Blank> page = mongoHelper.pageQuery(query, Blank.class, pageQuery.getSize(), pageQuery.getCurrent());
        List<OrderCamResp> list = orderCamRespCopyBlank(page.getContentData());
        //推荐查询加入推荐标
        if (queryType == 0) {
            list.forEach(e -> e.setIsRecommendEmb(Boolean.TRUE));
        }
        // Recommended blanks come from an unpaged find on the first page only, and they are placed
        // ahead of the paged rows. The first page can therefore hold more items than its size.
        if (historyCamDto != null && !ObjectUtils.isEmpty(historyCamDto.getBlanks())) {
            List<OrderCamResp> historyCamBlanks = orderCamRespCopyBlank(historyCamDto.getBlanks());
            // 加推荐标
            historyCamBlanks.forEach(e -> e.setIsRecommendEmb(Boolean.TRUE));
            allList.addAll(historyCamBlanks);
        }
        if (!ObjectUtils.isEmpty(list)) {
            allList.addAll(list);
        }
        this.afterQuery(allList);
        // Page number, size and totals come from the paged query alone, so the recommended blanks
        // are not counted in them.
        return new PageResult<>(page.getPageNum(), page.getPageSize(), page.getTotalSize(), page.getTotalPages(), allList);
    }

    @Override
    public AddCamReq getAddCamReq(String blankId) {
        // Round cakes and retention rings get a single specification, and every other shape gets a
        // one-element specifications list. Both are built by getAddCamSysEmbryopieceReq.
        Blank blank = blankRepository.getById(blankId);
        UserMaterial userMaterial = userMaterialService.getById(blank.getUserMaterialId());
        AddCamReq addCamReq = new AddCamReq();
        addCamReq.setEnlargeScale(blank.getEnlargeScale());
        addCamReq.setMaterialName(blank.getMaterial());
        addCamReq.setUserMaterialId(blank.getUserMaterialId());
        addCamReq.setUserMaterialName(userMaterial.getUserMaterialName());
        if (blank.getShapeType().intValue() == EmbryopieceEnum.ROUND_CAKES.getCode() || blank.getShapeType().intValue() == EmbryopieceEnum.RETENTION_RING.getCode()) {
            addCamReq.setSpecification(getAddCamSysEmbryopieceReq(blank, userMaterial));
        } else {
            List<AddCamSysEmbryopieceReq> specifications = new ArrayList<>();
            specifications.add(getAddCamSysEmbryopieceReq(blank, userMaterial));
            addCamReq.setSpecifications(specifications);
        }
        addCamReq.setBlankId(blankId);
        return addCamReq;
    }

    @Override
    public List<UserMaterial> usedUserMaterialList(BlankUsedFilterReq req) {
        // An empty id list returns an empty list without calling userMaterialService.
        Query query = buildBlankUsedQuery(req);
        List<String> ids = blankRepository.getUserMaterialIds(query);
        if (CollectionUtils.isEmpty(ids)) {
            return Collections.emptyList();
        }
        return userMaterialService.getByIds(ids);
    }

    @Override
    public List<String> usedSpecificationList(BlankUsedFilterReq req) {
        Query query = buildBlankUsedQuery(req);
        return blankRepository.getSpecificationList(query);
    }

    @Override
    public List<BigDecimal> usedHeightList(BlankUsedFilterReq req) {
        Query query = buildBlankUsedQuery(req);
        return blankRepository.getHeightList(query);
    }

    /**
     * Aggregation over the blank collection that joins each blank to its orderCam document through
     * camId and keeps round cakes that meet the area, height, material and machine conditions.
     * Results are sorted by area ascending, so the smallest qualifying area comes first.
     */
    @Override
    public List<Blank> getByArea(BigDecimal area, BigDecimal height, String userMaterialId, Long colorId, Set<String> noCamIds) {
        //多表联查，添加是否在锁住加工状态条件查询
        //设置连接
        LookupOperation lookupOperation = LookupOperation.newLookup().from("orderCam").
                localField("camId").foreignField("_id").as("blank_orderCam");
        // 设置待查条件
        List<Criteria> criteriaList = new ArrayList<>();
        //圆饼
        criteriaList.add(Criteria.where("shapeType").is(EmbryopieceEnum.ROUND_CAKES.getCode()));
        //比例不小于
        criteriaList.add(Criteria.where("area").gte(new Decimal128(area)));
        // With a colorId the height must match exactly. Without one, any thicker blank qualifies,
        // so a request for 14 matches 14, 18 or 20 without a color but only 14 with one.
        if (colorId != null) {
            criteriaList.add(Criteria.where("colorId").is(colorId));
            criteriaList.add(Criteria.where("height").is(new Decimal128(height)));
        } else {
            //厚度,只允许大于等于
            criteriaList.add(Criteria.where("height").gte(new Decimal128(height)));
        }
        // An empty or null noCamIds adds no camId exclusion.
        if (!ObjectUtils.isEmpty(noCamIds)) {
            //无效camId
            criteriaList.add(Criteria.where("camId").nin(noCamIds));
        }
        criteriaList.add(Criteria.where("diameter").is(new Decimal128(98L)));
        criteriaList.add(Criteria.where("isExhausted").is(Boolean.TRUE));
        criteriaList.add(Criteria.where("userMaterialId").is(userMaterialId));
        criteriaList.add(Criteria.where("isDelete").is(Boolean.FALSE));
        // 排除未设置机器或夹具的胚料
        criteriaList.add(Criteria.where("strategyMachineId").ne(null));
        // In MongoDB, ne(null) matches only documents where the field exists and is not null, so
        // blanks lacking strategyMachineId or jigId are dropped.
        criteriaList.add(Criteria.where("jigId").ne(null));

        //关联条件
        criteriaList.add(Criteria.where("blank_orderCam.camStatus").ne(1));
        // A ne condition also matches when the joined field is missing, so blanks with no cam pass
        // these three conditions.
        criteriaList.add(Criteria.where("blank_orderCam.isSync").ne(Boolean.TRUE));
        criteriaList.add(Criteria.where("blank_orderCam.autoFindDisk").ne(Boolean.FALSE));

        //设置查询
        MatchOperation matchOperation = Aggregation.match(new Criteria().andOperator(criteriaList));
        //拆解数据
        AggregationOperation unwind = Aggregation.unwind("blank_orderCam", Boolean.TRUE);
        //设置排序
        SortOperation sort = Aggregation.sort(Sort.by(Sort.Direction.ASC, "area"));
        //合并条件
        Aggregation aggregation = Aggregation.newAggregation(lookupOperation, unwind, matchOperation, sort);
        // 聚合查询
        AggregationResults<Blank> results = mongoTemplate.aggregate(aggregation, "blank", Blank.class);
        // 映射返回结果
        return results.getMappedResults();
    }

    @Override
    public BlankNumRes getBlankNum(BlankNumReq req) {
        // Counts the blanks for each use type by running page three times with size 1 and no sort,
        // then reading totalSize. The same filter object is changed between calls, so the calls
        // run in sequence. The long totals are cast to int.
        PageQuery<BlankPageReq> pageQuery = new PageQuery<>();
        BlankPageReq filter = BeanCopierUtil.copy(req, BlankPageReq.class);
        pageQuery.setCurrent(1);
        pageQuery.setSize(1);
        pageQuery.setFilter(filter);
        pageQuery.setSort(Collections.emptyList());
        BlankNumRes res = new BlankNumRes();
        filter.setUseType(1);
        res.setNotUseCount((int) this.page(pageQuery).getTotalSize());
        filter.setUseType(2);
        res.setInUseCount((int) this.page(pageQuery).getTotalSize());
        filter.setUseType(3);
        res.setExhaustedCount((int) this.page(pageQuery).getTotalSize());
        return res;
    }

    @Override
    public AddCamSysEmbryopieceReq getAddCamSysEmbryopieceReq(Blank blank, UserMaterial userMaterial) {
        // Combines the blank's own fields with the name, brand and category of the given
        // userMaterial, the color name, and the config JSON from embryopieceService. blankId links
        // the resulting specification back to this blank.
        Color color = colorRepository.getById(blank.getColorId());
        AddCamSysEmbryopieceReq specification = new AddCamSysEmbryopieceReq();
        specification.setBatch(blank.getBatch());
        specification.setUserMaterialId(blank.getUserMaterialId());
        specification.setUserMaterialName(userMaterial.getUserMaterialName());
        specification.setBrand(userMaterial.getBrand());
        specification.setCategory(userMaterial.getCategory());
        specification.setSpecification(blank.getSpecification());
        specification.setType(blank.getShapeType());
        specification.setHeight(blank.getHeight());
        specification.setDiam(blank.getDiameter());
        specification.setSysMaterialName(blank.getMaterial());
        specification.setConfigJson(embryopieceService.getConfigJsonByBlank(blank, userMaterial));
        specification.setColorName(color.getName());
        specification.setBatch(blank.getBatch());
        specification.setJigId(blank.getJigId());
        specification.setStrategyMachineId(blank.getStrategyMachineId());
        specification.setColletId(blank.getColletId());
        specification.setBlankId(blank.getId());
        specification.setColorId(blank.getColorId());
        return specification;
    }

    @Override
    public CamDetailResp getByBlankId(String id) {
        // Returns null for an unknown id. Machine and jig names are looked up only when the blank
        // has those ids.
        Blank blank = blankRepository.getById(id);
        if (blank == null) {
            return null;
        }
        CamDetailResp camDetailResp = new CamDetailResp();
        camDetailResp.setId(blank.getId());
        // 面积比例设置
        camDetailResp.setArea(blank.getArea().toString());
        // 型号
        camDetailResp.setSpecification(blank.getSpecification());
        // 瓷块颜色设置
        Color color = colorRepository.getById(blank.getColorId());
        camDetailResp.setColorName(color.getName());
        // 比例
        camDetailResp.setEnlargeScale(blank.getEnlargeScale());
        // 等比/非等比
        extractedIsUniformScaling(blank, camDetailResp);
        // 入库时间
        camDetailResp.setGmtCreate(blank.getGmtCreate());
        // 修改时间
        camDetailResp.setGmtModified(blank.getGmtModified());
        // 批次
        camDetailResp.setBatch(blank.getBatch());
        // 货号
        camDetailResp.setLotNumber(blank.getLotNumber());
        // 瓷块来源
        camDetailResp.setIsCadCam(Boolean.FALSE);
        // 是否瓷块用完
        camDetailResp.setIsExhausted(blank.getIsExhausted());
        // 瓷仓
        camDetailResp.setSilo(blank.getSilo());
        if (blank.getStrategyMachineId() != null) {
            StrategyMachineConfig strategyMachineConfig = strategyMachineConfigRepository.getById(blank.getStrategyMachineId());
            camDetailResp.setStrategyMachineName(strategyMachineConfig.getName());
            camDetailResp.setStrategyMachineType(strategyMachineConfig.getType());
        }
        if (blank.getJigId() != null) {
            StrategyJig strategyJig = strategyJigRepository.getById(blank.getJigId());
            camDetailResp.setJigName(strategyJig.getName());
        }
        camDetailResp.setColletId(blank.getColletId());
        UserMaterial material = userMaterialService.getById(blank.getUserMaterialId());
        // 材质名称
        camDetailResp.setMaterialName(material.getMaterialName());
        camDetailResp.setUserMaterialName(material.getUserMaterialName());
        camDetailResp.setBrand(material.getBrand());
        camDetailResp.setCategory(material.getCategory());
        return camDetailResp;
    }

    /**
     * 等比/非等比
     */
    private static void extractedIsUniformScaling(Blank blank, CamDetailResp camDetailResp) {
        // A null flag is reported as uniform scaling, with no per-axis scales set. Per-axis scales
        // are converted to BigDecimal only when the flag is explicitly false.
        if (blank.getIsUniformScaling() == null) {
            //未设置时默认等比
            camDetailResp.setIsUniformScaling(true);
            return;
        }
        camDetailResp.setIsUniformScaling(blank.getIsUniformScaling());
        if (!camDetailResp.getIsUniformScaling()) {
            camDetailResp.setEnlargeScaleX(new BigDecimal(blank.getEnlargeScaleX()));
            camDetailResp.setEnlargeScaleY(new BigDecimal(blank.getEnlargeScaleY()));
            camDetailResp.setEnlargeScaleZ(new BigDecimal(blank.getEnlargeScaleZ()));
        }
    }

    @Override
    public BlankDetailDto getDetailById(String id) {
        // Returns null for an unknown id. After the bean copy, material is overwritten with the
        // user material's materialName.
        Blank blank = blankRepository.getById(id);
        if (blank == null) {
            return null;
        }
        BlankDetailDto blankDetailDto = BeanCopierUtil.copy(blank, BlankDetailDto.class);
        Color color = colorRepository.getById(blank.getColorId());
        blankDetailDto.setColorName(color.getName());
        if (blank.getStrategyMachineId() != null) {
            StrategyMachineConfig strategyMachineConfig = strategyMachineConfigRepository.getById(blank.getStrategyMachineId());
            blankDetailDto.setStrategyMachineName(strategyMachineConfig.getName());
        }
        if (blank.getJigId() != null) {
            StrategyJig strategyJig = strategyJigRepository.getById(blank.getJigId());
            blankDetailDto.setJigName(strategyJig.getName());
        }

        UserMaterial material = userMaterialService.getById(blank.getUserMaterialId());
        blankDetailDto.setMaterial(material.getMaterialName());
        blankDetailDto.setUserMaterialName(material.getUserMaterialName());
        blankDetailDto.setBrand(material.getBrand());
        blankDetailDto.setCategory(material.getCategory());
        return blankDetailDto;
    }

    @Override
    public String getJigNameByCamId(String camId) {
        // Returns null when no blank is linked to the camId or the blank has no jig.
        Blank blank = blankRepository.getByCamId(camId);
        if (blank == null || blank.getJigId() == null){
            return null;
        }
        StrategyJig strategyJig = strategyJigRepository.getById(blank.getJigId());
        return strategyJig.getName();
    }

    @Override
    public Blank getByCamId(String camId) {
        return blankRepository.getByCamId(camId);
    }


    @Override
    public Boolean judgeBatch(String batch, String id) {
        // Returns true when the batch is free. Without an id, any blank holding the batch makes it
        // taken. With an id, the check goes through judgeBatchById with both values.
        if (ObjectUtils.isEmpty(id)) {
            Blank byBatch = blankRepository.getByBatch(batch);
            return ObjectUtils.isEmpty(byBatch);
        }
        Blank byBatch = blankRepository.judgeBatchById(batch, id);
        return ObjectUtils.isEmpty(byBatch);
    }

    @Override
    public List<BlankSpecificationRes> getSpecifications(BlankSpecificationIdsReq req) {
        // 查询要查询的所有坯料
        List<Integer> jigIds = strategyService.getSameJigIds(req.getJigId());
        List<Blank> roundBlanks = blankRepository.getRoundBlanks(req.getMaterial(), jigIds);
        // 查询结果为0时，返回空list
        if(roundBlanks.isEmpty()){
            return List.of();
        }
        List<BlankSpecificationRes> list = new ArrayList<>();

        // key为材质id，value为坯料list，组装数据
        Map<String, List<Blank>> map = roundBlanks.stream().collect(Collectors.groupingBy(Blank::getUserMaterialId));

        for (Map.Entry<String, List<Blank>> maps : map.entrySet()) {
            BlankSpecificationRes blankSpecification = new BlankSpecificationRes();
            blankSpecification.setUserMaterialId(maps.getKey());
            // 根据规格分组
            Map<String, List<Blank>> collect = maps.getValue().stream().collect(Collectors.groupingBy(Blank::getSpecification));

            // 以规格为key，个数为value，存入map
            Map<String, Integer> mapSize = new HashMap<>();
            for (Map.Entry<String, List<Blank>> collects : collect.entrySet()) {
                mapSize.put(collects.getKey(), collects.getValue().size());
            }
            blankSpecification.setMap(mapSize);
            list.add(blankSpecification);
        }
        return list;
    }

    /// 下面是私有方法
    /**
     * 获取Blank列表查询条件
     */
    private Query buildBlankUsedQuery(BlankUsedFilterReq req) {
        // Applies the same use-type codes as page, but checks camId by field existence.
        // exists(false) matches documents with no camId field, while a camId stored as explicit
        // null counts as existing.
        Query query = new Query();
        Criteria criteria = new Criteria();
        if (req.getBlankUseType() != null) {
            if (req.getBlankUseType() == 1) {
                criteria.and("camId").exists(Boolean.FALSE).and("isExhausted").is(Boolean.TRUE);
            } else if (req.getBlankUseType() == 2) {
                criteria.and("camId").exists(Boolean.TRUE).and("isExhausted").is(Boolean.TRUE);
            } else if (req.getBlankUseType() == 3) {
                criteria.and("isExhausted").is(Boolean.FALSE);
            }
        }
        if (!StringUtils.isEmpty(req.getUserMaterialId())) {
            criteria.and("userMaterialId").is(req.getUserMaterialId());
        }
        if (req.getShapeType() != null) {
            criteria.and("shapeType").is(req.getShapeType());
        }
        if (!StringUtils.isEmpty(req.getSpecification())) {
            criteria.and("specification").is(req.getSpecification());
        }
        query.addCriteria(criteria);
        return query;
    }


    /**
     * 查询后的数据处理
     */

    private void afterQuery(List<OrderCamResp> list) {
        // orderCamService is skipped for an empty list.
        if (ObjectUtils.isEmpty(list)) {
            return;
        }
        orderCamService.afterQuery(list, 2);
    }


    private HistoryCamDto getRecommendList(PageQuery<HistoryCamPageReq> pageQuery) {
        // judgeRecommend starts as true and only the single-height branch sets it to false. A null
        // return means no recommended rows, and historyBlankPage then pages with the plain filter.
        HistoryCamDto historyCamDto = new HistoryCamDto();
        historyCamDto.setJudgeRecommend(Boolean.TRUE);
        // Without a recommended height, nothing is recommended and cadModelHeights stays
        // unchanged.
        if (ObjectUtils.isEmpty(pageQuery.getFilter().getRecommendHeight())) {
            return null;
        }
        // Recommendations are only offered on the first page. Later pages come from the plain
        // filter query alone, which leaves out the recommended height when other heights are given.
        if (pageQuery.getCurrent() > 1) {
            List<String> laterHeights = pageQuery.getFilter().getCadModelHeights();
            // A single-entry list is left as it is. On page 1 that case pages by the recommended
            // height, and here the same height stays in the plain query.
            if (laterHeights != null && laterHeights.size() > 1) {
                laterHeights.remove(pageQuery.getFilter().getRecommendHeight());
            }
            return null;
        }
        List<Blank> blanks;
        // With no model heights, the recommended rows are every blank at the recommended height.
        // The plain query then excludes that height through ne, so no blank shows up in both
        // parts.
        if (ObjectUtils.isEmpty(pageQuery.getFilter().getCadModelHeights())) {
            Query recommendCamQuery = getHistoryCamQuery(pageQuery, 0);
            // find applies no paging, so every matching recommended blank is returned, in the
            // query's gmtModified and id order.
            blanks = mongoTemplate.find(recommendCamQuery, Blank.class);
            if (ObjectUtils.isEmpty(blanks)) {
                return null;
            }
            historyCamDto.setBlanks(blanks);
            return historyCamDto;
        } else {
            //cadModelHeights有值，需要同时执行推荐算法
            List<String> cadModelHeights = pageQuery.getFilter().getCadModelHeights();
            //模型厚度等于首选厚度且只有首选厚度一个值
            if (cadModelHeights.contains(pageQuery.getFilter().getRecommendHeight()) && cadModelHeights.size() == 1) {
                // Emptying the list and returning no blanks with judgeRecommend false makes
                // historyBlankPage page by the recommended height directly.
                pageQuery.getFilter().getCadModelHeights().remove(pageQuery.getFilter().getRecommendHeight());
                //不走推荐算法
                historyCamDto.setJudgeRecommend(Boolean.FALSE);
                return historyCamDto;
            } else if (cadModelHeights.contains(pageQuery.getFilter().getRecommendHeight())) {
                // Built before the removal, but a queryType 0 query ignores cadModelHeights
                // anyway. For heights ["14","18"] with recommended "14", this query takes all
                // blanks at 14, the list drops to ["18"], and the paged query matches height 18
                // only.
                Query recommendCamQuery = getHistoryCamQuery(pageQuery, 0);
                pageQuery.getFilter().getCadModelHeights().remove(pageQuery.getFilter().getRecommendHeight());
                blanks = mongoTemplate.find(recommendCamQuery, Blank.class);
                if (ObjectUtils.isEmpty(blanks)) {
                    return null;
                }
                historyCamDto.setBlanks(blanks);
                return historyCamDto;
            }
            // Model heights that do not include the recommended height mean no recommendation, and
            // the list is left as it is.
            return null;
        }

    }


    /**
     * Builds one response per blank, loading colors, user materials, jigs and machine configs with
     * one bulk call each, keyed by the distinct non-null ids. The response id is the blank's
     * camId, so blanks without a cam get a null id and later skip the cam fields.
     */
    private List<OrderCamResp> orderCamRespCopyBlank(List<Blank> blanks) {
        if (ObjectUtils.isEmpty(blanks)) {
            return new ArrayList<>();
        }
        List<OrderCamResp> orderCams = new ArrayList<>();
        Set<Long> colorIds = blanks.stream().map(Blank::getColorId).filter(Objects::nonNull).collect(Collectors.toSet());
        Map<Long, String> colorNameMap = colorRepository.getColorNameMap(colorIds);
        Set<String> userMaterialIds = blanks.stream().map(Blank::getUserMaterialId).filter(Objects::nonNull).collect(Collectors.toSet());
        Map<String, UserMaterial> userMaterialMap = userMaterialService.getUserMaterialMap(userMaterialIds);
        Set<Integer> jigIds = blanks.stream().map(Blank::getJigId).filter(Objects::nonNull).collect(Collectors.toSet());
        Map<Integer, String> jigMap = strategyJigRepository.jigIdNameMapByIds(jigIds);
        Set<Integer> machineIds = blanks.stream().map(Blank::getStrategyMachineId).filter(Objects::nonNull).collect(Collectors.toSet());
        Map<Integer, StrategyMachineConfig> machineMap = strategyMachineConfigRepository.getIdMap(machineIds);
        for (Blank blank : blanks) {
            OrderCamResp orderCamResp = new OrderCamResp();
            orderCamResp.setId(blank.getCamId());
            orderCamResp.setBlankId(blank.getId());
            orderCamResp.setSpecification(blank.getSpecification());
            orderCamResp.setType(blank.getShapeType());
            orderCamResp.setHeight(blank.getHeight());
            orderCamResp.setDiam(blank.getDiameter() != null ? blank.getDiameter().toString() : null);
            orderCamResp.setEnlargeScale(blank.getEnlargeScale());
            orderCamResp.setIsUniformScaling(blank.getIsUniformScaling());
            orderCamResp.setEnlargeScaleX(blank.getEnlargeScaleX());
            orderCamResp.setEnlargeScaleY(blank.getEnlargeScaleY());
            orderCamResp.setEnlargeScaleZ(blank.getEnlargeScaleZ());
            orderCamResp.setMaterialName(blank.getMaterial());
            orderCamResp.setUserMaterialId(blank.getUserMaterialId());
            UserMaterial userMaterial = userMaterialMap.get(blank.getUserMaterialId());
            orderCamResp.setUserMaterialName(userMaterial.getUserMaterialName());
            orderCamResp.setBrand(userMaterial.getBrand());
            orderCamResp.setCategory(userMaterial.getCategory());
            orderCamResp.setColorName(colorNameMap.get(blank.getColorId()));
            orderCamResp.setBatch(blank.getBatch());
            orderCamResp.setLotNumber(blank.getLotNumber());
            orderCamResp.setArea(blank.getArea().toString());
            orderCamResp.setGmtCreate(blank.getGmtCreate());
            orderCamResp.setGmtModified(blank.getGmtModified());
            orderCamResp.setIsExhausted(blank.getIsExhausted());
            orderCamResp.setIsDelete(blank.getIsDelete());
            orderCamResp.setStrategyMachineId(blank.getStrategyMachineId());
            if (machineMap != null && machineMap.get(blank.getStrategyMachineId()) != null) {
                StrategyMachineConfig strategyMachineConfig = machineMap.get(blank.getStrategyMachineId());
                orderCamResp.setStrategyMachineName(strategyMachineConfig.getName());
                orderCamResp.setStrategyMachineType(strategyMachineConfig.getType());
                orderCamResp.setStrategyMachineModelCode(strategyMachineConfig.getModeCode());
            }
            orderCamResp.setJigId(blank.getJigId());
            if (jigMap != null && jigMap.get(blank.getJigId()) != null) {
                orderCamResp.setJigName(jigMap.get(blank.getJigId()));
            }
            orderCamResp.setColletId(blank.getColletId());
            if (blank.getShapeType().intValue() == EmbryopieceEnum.PORCELAIN_CUBE.getCode()) {
                // Porcelain cube images come from the blank itself. Images for other shapes are
                // filled from the linked cam further down.
                orderCamResp.setImage(blank.getImage() == null ? null : blank.getImage());
            }
            orderCamResp.setStepType(blank.getStepType());
            orderCams.add(orderCamResp);
        }
        Set<String> camIds = blanks.stream().map(Blank::getCamId).filter(Objects::nonNull).collect(Collectors.toSet());
        // When no blank in the list has a camId, every response is marked isReSelect and the
        // orderCam lookup is skipped. Otherwise isReSelect is left unset.
        if (ObjectUtils.isEmpty(camIds)) {
            orderCams.forEach(e -> e.setIsReSelect(true));
            return orderCams;
        }
        Map<String, OrderCam> orderCamMap = orderCamService.getMap(camIds);
        for (OrderCamResp orderCamResp : orderCams) {
            if (orderCamResp.getId() == null) {
                continue;
            }
            OrderCam orderCam = orderCamMap.get(orderCamResp.getId());
            orderCamResp.setCamName(orderCam.getCamName());
            if (orderCam.getType() != EmbryopieceEnum.PORCELAIN_CUBE.getCode()) {
                orderCamResp.setImage(orderCam.getImage());
            }
            orderCamResp.setLocalPath(orderCam.getLocalPath());
            orderCamResp.setCacheUuid(orderCam.getCacheUuid());
            orderCamResp.setEquipmentId(orderCam.getEquipmentId());
            orderCamResp.setEquipmentName(orderCam.getEquipmentName());
            orderCamResp.setDummy(orderCam.getDummy());
            // The cam's strategyMachineId replaces the blank's value set earlier for cam-linked
            // rows.
            orderCamResp.setStrategyMachineId(orderCam.getStrategyMachineId());
            orderCamResp.setStaffName(orderCam.getStaffName());
            orderCamResp.setSilo(orderCam.getSilo());
            orderCamResp.setCamStatus(orderCam.getCamStatus());
        }
        return orderCams;
    }


    /**
     * Turns the history filter into one Criteria, with non-deleted blanks required. queryType 0
     * filters on the recommended height. Any other type filters on cadModelHeights, or excludes
     * the recommended height when no model heights are given.
     */
    private Query getHistoryCamQuery(PageQuery<HistoryCamPageReq> pageQuery, Integer queryType) {
        Query query = new Query();
        Criteria criteria = new Criteria();
        List<Criteria> andCriteriaList = new ArrayList<>();
        if (!ObjectUtils.isEmpty(pageQuery.getFilter().getIds())) {
            criteria.and("camId").in(pageQuery.getFilter().getIds());
        }
        // noIds applies only when no ids are given, so an explicit id list takes priority over the
        // exclusion list.
        if (ObjectUtils.isEmpty(pageQuery.getFilter().getIds()) && !ObjectUtils.isEmpty(pageQuery.getFilter().getNoIds())) {
            criteria.and("camId").nin(pageQuery.getFilter().getNoIds());
        }
        if (!ObjectUtils.isEmpty(pageQuery.getFilter().getMaterialNames())) {
            criteria.and("material").in(pageQuery.getFilter().getMaterialNames());
        }
        if (!ObjectUtils.isEmpty(pageQuery.getFilter().getColorNames())) {
            List<Color> colors = colorRepository.getByNames(pageQuery.getFilter().getColorNames());
            List<Long> colorIds = colors.stream().map(Color::getId).collect(Collectors.toList());
            criteria.and("colorId").in(colorIds);
        }
        if (queryType == 0) {
            if (!ObjectUtils.isEmpty(pageQuery.getFilter().getRecommendHeight())) {
                criteria.and("height").is(new Decimal128(new BigDecimal(pageQuery.getFilter().getRecommendHeight())));
            }
        } else {
            if (!ObjectUtils.isEmpty(pageQuery.getFilter().getCadModelHeights())) {
                List<Decimal128> heights = new ArrayList<>();
                pageQuery.getFilter().getCadModelHeights().forEach(e -> heights.add(new Decimal128(new BigDecimal(e))));
                criteria.and("height").in(heights);
            }
            if (!ObjectUtils.isEmpty(pageQuery.getFilter().getRecommendHeight()) && ObjectUtils.isEmpty(pageQuery.getFilter().getCadModelHeights())) {
                criteria.and("height").ne(new Decimal128(new BigDecimal(pageQuery.getFilter().getRecommendHeight())));
            }
        }
        // The creation-time range applies only when both ends are given, and both ends are
        // inclusive.
        if (!ObjectUtils.isEmpty(pageQuery.getFilter().getTimeStart()) && !ObjectUtils.isEmpty(pageQuery.getFilter().getTimeEnd())) {
            criteria.and("gmtCreate").gte(pageQuery.getFilter().getTimeStart()).lte(pageQuery.getFilter().getTimeEnd());
        }
        if (!ObjectUtils.isEmpty(pageQuery.getFilter().getEquipmentId())) {
            criteria.and("equipmentId").is(pageQuery.getFilter().getEquipmentId());
        }
        if (!ObjectUtils.isEmpty(pageQuery.getFilter().getStrategyMachineNames())) {
            List<StrategyMachineConfig> strategyMachineConfigList = strategyMachineConfigRepository.getByNames(pageQuery.getFilter().getStrategyMachineNames());
            // Machine names that match no config add no condition, so they do not narrow the
            // result.
            if (!strategyMachineConfigList.isEmpty()) {
                List<Integer> ids = strategyMachineConfigList.stream().map(StrategyMachineConfig::getId).toList();
                criteria.and("strategyMachineId").in(ids);
            }
        }
        if (!ObjectUtils.isEmpty(pageQuery.getFilter().getStrategyMachineIds())) {
            // strategyMachineIds, jigIds and isUsed go into a separate $and list. Spring Data
            // refuses a second and() on a key already set on this criteria, and the list lets
            // these sit beside the direct strategyMachineId, jigId and camId conditions.
            andCriteriaList.add(Criteria.where("strategyMachineId").in(pageQuery.getFilter().getStrategyMachineIds()));
        }
        if (!ObjectUtils.isEmpty(pageQuery.getFilter().getJigId())) {
            criteria.and("jigId").is(pageQuery.getFilter().getJigId());
        }
        if (!ObjectUtils.isEmpty(pageQuery.getFilter().getJigIds())) {
            andCriteriaList.add(Criteria.where("jigId").in(pageQuery.getFilter().getJigIds()));
        }
        if (!ObjectUtils.isEmpty(pageQuery.getFilter().getSpecification())) {
            criteria.and("specification").is(pageQuery.getFilter().getSpecification());
        }
        if (pageQuery.getFilter().getIsExhausted() != null) {
            criteria.and("isExhausted").is(pageQuery.getFilter().getIsExhausted());
        }
        if (pageQuery.getFilter().getStepType() != null) {
            criteria.and("stepType").is(pageQuery.getFilter().getStepType());
        }
        if (pageQuery.getFilter().getIsUsed() != null) {
            if (pageQuery.getFilter().getIsUsed()) {
                andCriteriaList.add(Criteria.where("camId").ne(null));
            } else {
                andCriteriaList.add(Criteria.where("camId").is(null));
            }
        }
        if (pageQuery.getFilter().getType() != null) {
            criteria.and("shapeType").is(pageQuery.getFilter().getType());
        }
        List<Criteria> criteriaList = new ArrayList<>();
        if (!ObjectUtils.isEmpty(pageQuery.getFilter().getBatch())) {
            // 按字面内容模糊匹配批次
            criteriaList.add(Criteria.where("batch").regex(Pattern.quote(pageQuery.getFilter().getBatch())));
        }
        if (!ObjectUtils.isEmpty(pageQuery.getFilter().getUserMaterialIds())) {
            List<String> camIds = orderCamJigService.getCamIdsByUserMaterialIds(pageQuery.getFilter().getUserMaterialIds());
            // The match widens to "cam among those linked to the materials or material among them"
            // only when cams are found and no explicit ids are given. Otherwise the material list
            // is a hard condition.
            if (!ObjectUtils.isEmpty(camIds) && ObjectUtils.isEmpty(pageQuery.getFilter().getIds())) {
                criteriaList.add(Criteria.where("camId").in(camIds));
                criteriaList.add(Criteria.where("userMaterialId").in(pageQuery.getFilter().getUserMaterialIds()));
            } else {
                criteria.and("userMaterialId").in(pageQuery.getFilter().getUserMaterialIds());
            }
        }
        if (!ObjectUtils.isEmpty(criteriaList)) {
            // Any entries in this list are OR-ed together. With a batch and materials both given,
            // a blank matching either of them passes.
            criteria.orOperator(criteriaList);
        }
        if (!andCriteriaList.isEmpty()) {
            criteria.andOperator(andCriteriaList);
        }
        criteria.and("isDelete").is(Boolean.FALSE);
        // id breaks ties between equal gmtModified values, so the paged order stays stable.
        query.with(Sort.by(Sort.Order.desc("gmtModified"), Sort.Order.desc("id")));
        query.addCriteria(criteria);
        return query;
    }

    /**
     * Fills images with one bulk lookup keyed by camId.
     */
    private void setImage(List<BlankPageItemDto> list) {
        Set<String> camIds = list.stream().map(Blank::getCamId).collect(Collectors.toSet());
        Map<String, String> imageMap = orderCamService.getImageMap(camIds);
        for (BlankPageItemDto item : list) {
            item.setImage(imageMap.get(item.getCamId()));
        }
    }

    /**
     * Fills color names with one bulk lookup keyed by colorId.
     */
    private void setColorName(List<BlankPageItemDto> list) {
        Set<Long> colorIds = list.stream().map(Blank::getColorId).collect(Collectors.toSet());
        Map<Long, String> map = colorRepository.getColorNameMap(colorIds);
        for (BlankPageItemDto item : list) {
            item.setColorName(map.get(item.getColorId()));
        }
    }

    /**
     * Fills user material names with one bulk lookup. Each item's userMaterialId is expected to be
     * in the returned map.
     */
    private void setUserMaterialName(List<BlankPageItemDto> list) {
        Set<String> userMaterialIds = list.stream().map(Blank::getUserMaterialId).collect(Collectors.toSet());
        Map<String, UserMaterial> map = userMaterialService.getUserMaterialMap(userMaterialIds);
        for (BlankPageItemDto item : list) {
            item.setUserMaterialName(map.get(item.getUserMaterialId()).getUserMaterialName());
        }
    }
}
