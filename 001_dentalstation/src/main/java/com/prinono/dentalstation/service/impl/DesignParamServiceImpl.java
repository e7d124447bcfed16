/*
 * Stores CAD design-parameter records in MongoDB and turns them into the shoulder and style
 * objects that each CAD type uses. initData seeds the collection from designParamMapper.getAll(),
 * but only when it is empty, and each seeded record goes through saveDesignParam. When the
 * configured oem.version matches OemInfoEnum.MW, only records with cadType 2 are seeded. A record
 * counts as live while isDelete is TRUE: saving sets it, deleting sets it to FALSE, and page and
 * getShoulderList return only TRUE records. The style methods parse caller JSON and overlay stored
 * parameters only when the record's cadType matches the style.
 */
package com.prinono.dentalstation.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.anwen.mongo.model.PageResult;
import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.dentalstation.dao.DesignParamMapper;
import com.prinono.dentalstation.entity.dto.DesignParamDto;
import com.prinono.dentalstation.entity.dto.caddesign.CopingStyleEntity;
import com.prinono.dentalstation.entity.dto.caddesign.CrownStyleEntity;
import com.prinono.dentalstation.entity.dto.caddesign.InlayStyleEntity;
import com.prinono.dentalstation.entity.dto.caddesign.ReduceCopingStyleEntity;
import com.prinono.dentalstation.entity.dto.caddesign.ShoulderEntity;
import com.prinono.dentalstation.entity.entity.mongo.DesignParam;
import com.prinono.dentalstation.entity.enums.OemInfoEnum;
import com.prinono.dentalstation.entity.request.DesignParamPageReq;
import com.prinono.dentalstation.frame.fileconfig.FileConfig;
import com.prinono.dentalstation.frame.model.PageQuery;
import com.prinono.dentalstation.service.DesignParamService;
import com.prinono.dentalstation.util.BeanCopierUtil;
import com.prinono.dentalstation.util.DateUtil;
import com.prinono.dentalstation.util.MongoHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;

@Service
public class DesignParamServiceImpl extends ServiceImpl<DesignParam> implements DesignParamService {
    /**
     * Used only by page, which hands it the built query for size and current-page handling.
     */
    @Autowired
    private MongoHelper mongoHelper;
    /**
     * Supplies the default records that initData copies into MongoDB.
     */
    @Autowired
    private DesignParamMapper designParamMapper;
    @Override
    public void initData() {
        // A non-null result means the collection already holds data, so seeding runs only on an
        // empty collection and repeated startup calls add nothing.
        DesignParam one = lambdaQuery().one();
        if (one!=null){
            return;
        }
        // equals is called on the enum's value, so a missing oem.version gives false and falls
        // through to initAll.
        String oemVersion = FileConfig.getConfig().getProperty("oem.version");
        if (OemInfoEnum.MW.msg.equals(oemVersion)) {
            initMW();
        }else {
            initAll();
        }
    }

    private void initAll() {
        // Every record goes through saveDesignParam, so a seeded record that already carries an id
        // takes the update path there instead of being inserted.
        List<DesignParam> all = designParamMapper.getAll();
        all.forEach(this::saveDesignParam);
    }
    private void initMW() {
        List<DesignParam> all = designParamMapper.getAll();
        for (DesignParam designParam : all) {
            // getCadType() is unboxed for the comparison, so a record with a null cadType throws a
            // NullPointerException here.
            if (designParam.getCadType()==2){
                saveDesignParam(designParam);
            }
        }
    }

    @Override
    public DesignParam saveDesignParam(DesignParam designParam) {
        // A record with an id is written back as given and returned early, so it gets none of the
        // defaults, the isDelete flag or the creation stamp below.
        if (designParam.getId() != null){
            updateById(designParam);
            return designParam;
        }
        // Only new cadType 1 records get defaults, and only for fields left null. For example, an
        // unset extendOffset becomes exactly 0.15 through the String constructor, and an unset
        // marginOffsetAngle becomes 60. Records of other types keep their nulls.
        if (designParam.getCadType() == 1){
            if (designParam.getExtendOffset() == null){
                designParam.setExtendOffset(new BigDecimal("0.15"));
            }
            if (designParam.getMarginOffsetAngle() == null){
                designParam.setMarginOffsetAngle(new BigDecimal("60"));
            }
        }
        // TRUE is the value that page and getShoulderList filter on, so a new record is visible as
        // soon as it is saved.
        designParam.setIsDelete(Boolean.TRUE);
        designParam.setGmtCreate(DateUtil.nowByStamp());
        save(designParam);
        return designParam;
    }

    @Override
    public void deleteDesignParamById(String id) {
        // Soft delete: a sparse entity that carries only the id and isDelete FALSE is sent to
        // updateById. The document stays in the collection but drops out of page and
        // getShoulderList.
        DesignParam designParam = new DesignParam();
        designParam.setIsDelete(Boolean.FALSE);
        designParam.setId(id);
        updateById(designParam);
    }

    @Override
    public DesignParamDto getDesignParamInfoById(String id) {
        DesignParam designParam = getById(id);
        DesignParamDto designParamDto = BeanCopierUtil.copy(designParam,DesignParamDto.class);
        // After the bulk copy, each numeric field is set again as text in the DTO. The explicit
        // null check keeps a missing value as null, because String.valueOf on a null object would
        // produce the text "null".
        designParamDto.setFrontTooth(designParam.getFrontTooth() == null ? null : String.valueOf(designParam.getFrontTooth()));
        designParamDto.setBackTooth(designParam.getBackTooth()==null?null:String.valueOf(designParam.getBackTooth()));
        designParamDto.setOccluCutting(designParam.getOccluCutting()==null?null:String.valueOf(designParam.getOccluCutting()));
        designParamDto.setAdjacentToothCutting(designParam.getAdjacentToothCutting() == null ? null : String.valueOf(designParam.getAdjacentToothCutting()));
        designParamDto.setPonticCutting( designParam.getPonticCutting() == null ? null: String.valueOf(designParam.getPonticCutting()));
        designParamDto.setGap(designParam.getGap() == null ? null: String.valueOf(designParam.getGap()));
        designParamDto.setEdgeAdhesiveWidth(designParam.getEdgeAdhesiveWidth() == null ? null: String.valueOf(designParam.getEdgeAdhesiveWidth()));
        designParamDto.setExtraGap(designParam.getExtraGap() == null ? null: String.valueOf(designParam.getExtraGap()));
        designParamDto.setTheEdgeLevelWidth(designParam.getTheEdgeLevelWidth() == null ? null: String.valueOf(designParam.getTheEdgeLevelWidth()));
        designParamDto.setEdgeOfTheTilt(designParam.getEdgeOfTheTilt() == null ? null: String.valueOf(designParam.getEdgeOfTheTilt()));
        designParamDto.setVerticalEdgeAngle(designParam.getVerticalEdgeAngle() == null ? null: String.valueOf(designParam.getVerticalEdgeAngle()));
        designParamDto.setTheDefaultMilling(designParam.getTheDefaultMilling() == null ? null: String.valueOf(designParam.getTheDefaultMilling()));
        designParamDto.setAdhesiveGap(designParam.getAdhesiveGap() == null ? null: String.valueOf(designParam.getAdhesiveGap()));
        designParamDto.setExtraAdhesiveGap(designParam.getExtraAdhesiveGap() == null ? null: String.valueOf(designParam.getExtraAdhesiveGap()));
        designParamDto.setDistanceFromTheEdgeLine(designParam.getDistanceFromTheEdgeLine() == null ? null: String.valueOf(designParam.getDistanceFromTheEdgeLine()));
        designParamDto.setSmoothDistance(designParam.getSmoothDistance() == null ? null: String.valueOf(designParam.getSmoothDistance()));
        designParamDto.setNeedleRadius(designParam.getNeedleRadius() == null ? null: String.valueOf(designParam.getNeedleRadius()));
        designParamDto.setNeedleCompensationSpacing(designParam.getNeedleCompensationSpacing() == null ? null: String.valueOf(designParam.getNeedleCompensationSpacing()));
        designParamDto.setTheShoulderAreaGap(designParam.getTheShoulderAreaGap() == null ? null: String.valueOf(designParam.getTheShoulderAreaGap()));
        designParamDto.setOcclusalAreaGap(designParam.getOcclusalAreaGap() == null ? null: String.valueOf(designParam.getOcclusalAreaGap()));
        designParamDto.setOcclusalAreaSkewing(designParam.getOcclusalAreaSkewing() == null ? null: String.valueOf(designParam.getOcclusalAreaSkewing()));
        designParamDto.setClearanceSmoothingDistance(designParam.getClearanceSmoothingDistance() == null ? null: String.valueOf(designParam.getClearanceSmoothingDistance()));
        designParamDto.setRadiusOfDrillHole(designParam.getRadiusOfDrillHole() == null ? null: String.valueOf(designParam.getRadiusOfDrillHole()));
        designParamDto.setEdgeCompensation(designParam.getEdgeCompensation() == null ? null: String.valueOf(designParam.getEdgeCompensation()));
        designParamDto.setExtraGapXaxis(designParam.getExtraGapXaxis() == null ? null: String.valueOf(designParam.getExtraGapXaxis()));
        designParamDto.setExtraGapZaxis(designParam.getExtraGapZaxis() == null ? null: String.valueOf(designParam.getExtraGapZaxis()));
        return designParamDto;
    }

    @Override
    public PageResult<DesignParam> page(PageQuery<DesignParamPageReq> pageQuery) {
        // The cadType condition is added only when both the filter and its cadType are present, so
        // a null filter pages over all live records. The isDelete TRUE condition and newest-first
        // gmtCreate order always apply.
        Query query = new Query();
        Criteria criteria = new Criteria();
        if (pageQuery.getFilter() != null){
            if (pageQuery.getFilter().getCadType() != null){
                criteria.and("cadType").is(pageQuery.getFilter().getCadType());
            }
        }
        criteria.and("isDelete").is(Boolean.TRUE);
        query.with(Sort.by(Sort.Order.desc("gmtCreate")));
        query.addCriteria(criteria);
        return mongoHelper.pageQuery(query,DesignParam.class,pageQuery.getSize(),pageQuery.getCurrent());
    }


    @Override
    public ShoulderEntity getShoulderEntity(Integer cadType, DesignParam designParam) {
        // The bean copy fills fields with matching names, and the lines below map fields whose
        // names differ. A null occlusalAreaSkewing becomes 0F for offsetOcclu instead of being
        // passed on as null.
        ShoulderEntity shoulderEntity = BeanCopierUtil.copy(designParam, ShoulderEntity.class);
        //黏接间隙
        shoulderEntity.setInterfaceValue(designParam.getGap());
        // cadType is unboxed, so null throws a NullPointerException. A value other than 1, 2 or 4
        // matches no case and leaves interfaceShoulder and the axis gaps as the bean copy set
        // them.
        switch (cadType){
            // cadType 1 and 4 share one branch: the shoulder gap comes from theShoulderAreaGap,
            // and the X and Z axis gaps are not set.
            case 1:
            case 4:
                //白云及信号接口黏接间隙
                shoulderEntity.setInterfaceShoulder(designParam.getTheShoulderAreaGap());
                break;
            // cadType 2 takes the shoulder gap from extraGap and is the only type that also fills
            // the X and Z axis gaps.
            case 2:
                //EXOCAD & 2Shape接口 黏接间隙
                shoulderEntity.setInterfaceShoulder(designParam.getExtraGap());
                //X轴向黏接间隙
                shoulderEntity.setInterfaceValueXaxis(designParam.getExtraGapXaxis());
                //Z轴向黏接间隙
                shoulderEntity.setInterfaceValueZaxis(designParam.getExtraGapZaxis());
                break;
        }
        //咬合区间隙
        shoulderEntity.setInterfaceOcclu(designParam.getOcclusalAreaGap());
        //咬合面歪斜
        shoulderEntity.setOffsetOcclu(ObjectUtils.isEmpty(designParam.getOcclusalAreaSkewing()) ? 0F : designParam.getOcclusalAreaSkewing().floatValue());
        //间隙平滑距离
        shoulderEntity.setInterfaceDistSmooth(designParam.getClearanceSmoothingDistance());
        // The undercut and drill flags are fixed to true for every record, whatever it stores.
        shoulderEntity.setInterfaceUndercut(true);
        //钻孔去底圆角半径，金属托不可修改
        shoulderEntity.setInterfaceDrill(true);
        //边缘外扩偏移量  -  WT & XJ 边缘线外扩距离
        shoulderEntity.setInterfaceDistMargin(designParam.getDistanceFromTheEdgeLine());
        // The same object is returned to getShoulderList, which builds one entity per live record.
        return shoulderEntity;
    }

    @Override
    public List<ShoulderEntity> getShoulderList( Integer cadType) {
        // Only live records of the requested cadType are loaded, and the same cadType is passed to
        // getShoulderEntity to choose its gap mapping. If no record matches, the result is an
        // empty list.
        List<DesignParam> list = lambdaQuery()
                .eq(DesignParam::getCadType, cadType)
                .eq(DesignParam::getIsDelete, Boolean.TRUE)

                .list();

        List<ShoulderEntity> shoulderList = new ArrayList<>();
        for (DesignParam designParam : list) {
            shoulderList.add(getShoulderEntity(cadType, designParam));
        }
        return shoulderList;
    }

    @Override
    public InlayStyleEntity getInlay(DesignParam designParam, String data) {
        // The caller's JSON supplies the base inlay style. The stored parameters overwrite
        // selected fields only for a non-null cadType 2 record; otherwise the parsed object is
        // returned unchanged.
        InlayStyleEntity inlayStyleEntity = JSONObject.parseObject(data, InlayStyleEntity.class);
        // ObjectUtils.isEmpty on a plain entity is true only for null, so this is a null check
        // combined with the cadType test. Each field below falls back when it is null:
        // extendOffset 0.15, offsetAngle 0, marginOffset 0 and marginOffsetAngle 60.
        if (!ObjectUtils.isEmpty(designParam) && designParam.getCadType() == 2){
            //边缘线外扩偏移量  -  嵌体 边缘线外扩距离
            inlayStyleEntity.setExtendOffset(ObjectUtils.isEmpty(designParam.getExtendOffset()) ? 0.15 : designParam.getExtendOffset().doubleValue());
            //边缘线垂直偏移量  -  嵌体 边缘线垂直偏离角度 范围 0~90
            inlayStyleEntity.setOffsetAngle(ObjectUtils.isEmpty(designParam.getVerticalEdgeAngle()) ? 0D : designParam.getVerticalEdgeAngle().doubleValue());
            //边缘线平移偏移量  -  嵌体 边缘线水平偏内侧/外侧
            inlayStyleEntity.setMarginOffset(ObjectUtils.isEmpty(designParam.getTheEdgeLevelWidth()) ? 0D : designParam.getTheEdgeLevelWidth().doubleValue());
            // 边缘线平移偏移 角度  -  嵌体 水平偏离时偏离角度
            inlayStyleEntity.setMarginOffsetAngle(ObjectUtils.isEmpty(designParam.getMarginOffsetAngle()) ? BigDecimal.valueOf(60.0) : designParam.getMarginOffsetAngle());
            //嵌体 边缘粘接线宽度
            inlayStyleEntity.setEdgeAdhesiveWidth(designParam.getEdgeAdhesiveWidth());
            return inlayStyleEntity;
        }
        return inlayStyleEntity;
    }

    @Override
    public CopingStyleEntity getCopingStyle(DesignParam designParam, String data) {
        // Same overlay rule as getInlay, also limited to cadType 2, but marginOffsetAngle is not
        // set here, so it keeps whatever the JSON supplied.
        CopingStyleEntity copingStyleEntity = JSONObject.parseObject(data, CopingStyleEntity.class);
        if (!ObjectUtils.isEmpty(designParam) && designParam.getCadType() == 2){
            //边缘线外扩偏移量  -  冠 边缘线外扩距离
            copingStyleEntity.setExtendOffset(ObjectUtils.isEmpty(designParam.getExtendOffset()) ? 0.15 : designParam.getExtendOffset().doubleValue());
            //边缘线水平偏移量  -  冠 边缘线水平偏内侧/外侧
            copingStyleEntity.setMarginOffset(ObjectUtils.isEmpty(designParam.getTheEdgeLevelWidth()) ? 0D : designParam.getTheEdgeLevelWidth().doubleValue());
            // 边缘线粘接线宽度
            copingStyleEntity.setEdgeAdhesiveWidth(designParam.getEdgeAdhesiveWidth());
            //边缘线垂直偏移量  -  冠 边缘线垂直偏离角度 范围 0~90
            copingStyleEntity.setOffsetAngle(ObjectUtils.isEmpty(designParam.getVerticalEdgeAngle()) ? 0D : designParam.getVerticalEdgeAngle().doubleValue());
            return copingStyleEntity;
        }
        return copingStyleEntity;
    }

    @Override
    public ReduceCopingStyleEntity getReduceCopingStyle(DesignParam designParam, String data) {
        // Applies the same cadType 2 overlay and null defaults as getInlay, including
        // marginOffsetAngle 60 when none is stored.
        ReduceCopingStyleEntity reduceCopingStyleEntity = JSONObject.parseObject(data, ReduceCopingStyleEntity.class);
        if (!ObjectUtils.isEmpty(designParam) && designParam.getCadType() == 2){
            //边缘线外扩偏移量  -  减径冠 边缘线外扩距离
            reduceCopingStyleEntity.setExtendOffset(ObjectUtils.isEmpty(designParam.getExtendOffset()) ? 0.15 : designParam.getExtendOffset().doubleValue());
            //边缘线水平偏移量  -  减径冠 边缘线水平偏内侧/外侧
            reduceCopingStyleEntity.setMarginOffset(ObjectUtils.isEmpty(designParam.getTheEdgeLevelWidth()) ? 0D : designParam.getTheEdgeLevelWidth().doubleValue());
            // 边缘线粘接线宽度 - 后台获取
            reduceCopingStyleEntity.setEdgeAdhesiveWidth(designParam.getEdgeAdhesiveWidth());
            //边缘线垂直偏移量  -  减径冠 边缘线垂直偏离角度 范围 0~90
            reduceCopingStyleEntity.setOffsetAngle(ObjectUtils.isEmpty(designParam.getVerticalEdgeAngle()) ? 0D : designParam.getVerticalEdgeAngle().doubleValue());
            // 边缘线水平偏移角度  -  减径冠 水平偏离时偏离角度
            reduceCopingStyleEntity.setMarginOffsetAngle(ObjectUtils.isEmpty(designParam.getMarginOffsetAngle()) ? BigDecimal.valueOf(60.0) : designParam.getMarginOffsetAngle());
            return reduceCopingStyleEntity;
        }
        return reduceCopingStyleEntity;
    }

    @Override
    public CrownStyleEntity getCrownStyle(DesignParam designParam, String data) {
        // Unlike the inlay and coping variants, the crown overlay applies only to cadType 1
        // records. That is the type saveDesignParam gives extendOffset and marginOffsetAngle
        // defaults.
        CrownStyleEntity crownStyleEntity = JSONObject.parseObject(data, CrownStyleEntity.class);
        if (!ObjectUtils.isEmpty(designParam) && designParam.getCadType() == 1){
            //边缘线外扩偏移量  -  冠 边缘线外扩距离
            crownStyleEntity.setExtendOffset(ObjectUtils.isEmpty(designParam.getExtendOffset()) ? 0.15 : designParam.getExtendOffset().doubleValue());
            //边缘线水平偏移量  -  冠 边缘线水平偏内侧/外侧
            crownStyleEntity.setMarginOffset(ObjectUtils.isEmpty(designParam.getTheEdgeLevelWidth()) ? 0D : designParam.getTheEdgeLevelWidth().doubleValue());
            // 边缘线粘接线宽度 - 后台获取
            crownStyleEntity.setEdgeAdhesiveWidth(designParam.getEdgeAdhesiveWidth());
            //边缘线垂直偏移量  -  冠 边缘线垂直偏离角度 范围 0~90
            crownStyleEntity.setOffsetAngle(ObjectUtils.isEmpty(designParam.getVerticalEdgeAngle()) ? 0D : designParam.getVerticalEdgeAngle().doubleValue());
            // 边缘线水平偏移角度  -  冠 水平偏离时偏离角度
            crownStyleEntity.setMarginOffsetAngle(ObjectUtils.isEmpty(designParam.getMarginOffsetAngle()) ? BigDecimal.valueOf(60.0) : designParam.getMarginOffsetAngle());
            return crownStyleEntity;
        }
        return crownStyleEntity;
    }

    @Override
    public Map<String, DesignParam> getIdMap(List<String> ids) {
        // Ids with no matching document are simply absent from the map, and an id repeated in the
        // input still matches its document only once.
        List<DesignParam> list = lambdaQuery()
                .in(DesignParam::getId, ids)
                .list();
        // The map is keyed by each document's id, so a caller can look up the parameters
        // referenced by many items with a single query.
        return list.stream().collect(Collectors.toMap(DesignParam::getId, d -> d));
    }

}
