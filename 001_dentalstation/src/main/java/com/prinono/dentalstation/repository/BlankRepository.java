/*
 * Queries and updates blank documents in MongoDB. Most lookups combine the soft-delete flag with
 * shape type, material, colour and size filters, to find blanks that can still be used and are not
 * bound to a cam. The cam-keyed updates then follow a bound blank through its life: binding with
 * updateCamId, tracking area, last use and exhaustion, moving collets, and unbinding, deleting or
 * restoring by cam. Distinct-value lookups take a caller-built Query and run it through the
 * injected MongoTemplate instead of the lambda wrappers.
 */
package com.prinono.dentalstation.repository;

import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.dentalstation.entity.entity.mongo.Blank;
import com.prinono.dentalstation.entity.enums.EmbryopieceEnum;
import com.prinono.dentalstation.util.DateUtil;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;
import org.springframework.util.ObjectUtils;

/**
 * Blanks are soft deleted. isExhausted TRUE marks a blank that still has material (new blanks
 * start TRUE); a blank without camId is not bound to a cam.
 */
@Repository
public class BlankRepository extends ServiceImpl<Blank> {

    /**
     * Used only by distinct; every other query here goes through the inherited lambda wrappers.
     */
    @Autowired
    private MongoTemplate mongoTemplate;

    /**
     * 未删除的全部坯料
     */
    public List<Blank> getAll() {
        // Returns bound and unbound blanks alike, exhausted ones included; only soft-deleted
        // blanks are left out.
        return lambdaQuery().eq(Blank::getIsDelete, Boolean.FALSE).list();
    }

    /**
     * The blank bound to the cam; a live one is preferred over a deleted one, so a cam in the
     * recycle bin still finds its blank.
     */
    public Blank getByCamId(String camId) {
        // Sorting isDelete ascending puts false before true, so one() takes the live blank when a
        // cam has both a live and a deleted one.
        return lambdaQuery()
                .eq(Blank::getCamId, camId)
                .orderByAsc(Blank::getIsDelete)
                .one();
    }

    /**
     * Same as getByCamId, limited to round cakes and retention rings.
     */
    public Blank getRoundByCamId(String camId) {
        // The shape filter admits the codes of ROUND_CAKES and RETENTION_RING only, so a cam bound
        // to a porcelain cube gives nothing here even though getByCamId would find it.
        return lambdaQuery()
                .eq(Blank::getCamId, camId)
                .in(Blank::getShapeType, Arrays.asList(EmbryopieceEnum.ROUND_CAKES.getCode(), EmbryopieceEnum.RETENTION_RING.getCode()))
                .orderByAsc(Blank::getIsDelete)
                .one();
    }

    public Blank getByCamIdAndColletId(String camId, Integer colletId) {
        // Uses the same live-first ordering as getByCamId, and narrows a cam that holds blanks in
        // several collets down to one collet.
        return lambdaQuery()
                .eq(Blank::getCamId, camId)
                .eq(Blank::getColletId, colletId)
                .orderByAsc(Blank::getIsDelete)
                .one();
    }

    public List<Blank> getByCamIds(Collection<String> camIds) {
        // A null or empty id collection returns an empty list without issuing a query.
        if (ObjectUtils.isEmpty(camIds)) {
            return Collections.emptyList();
        }
        // There is no isDelete filter, so the soft-deleted blanks of these cams are returned too.
        return lambdaQuery().in(Blank::getCamId, camIds).list();
    }

    public Blank getByBatch(String batch) {
        // Deleted blanks are ignored, so a batch value used only by a deleted blank is free again.
        return lambdaQuery()
                .eq(Blank::getBatch, batch)
                .eq(Blank::getIsDelete, Boolean.FALSE)
                .one();
    }

    /**
     * Another live blank with this batch, or null.
     */
    public Blank judgeBatchById(String batch, String id) {
        // Leaving out the blank's own id lets an edit keep its current batch without reporting a
        // clash with itself.
        return lambdaQuery()
                .eq(Blank::getBatch, batch)
                .ne(Blank::getId, id)
                .eq(Blank::getIsDelete, Boolean.FALSE)
                .one();
    }

    /**
     * An unbound, usable blank with exactly these properties, or null.
     */
    public Blank getBySpecification(String specification, String userMaterialId, Long colorId, Integer strategyMachineId,
                                    Integer jigId, Integer silo, Integer colletId) {
        // All seven properties must match exactly, so a null argument matches a null field and is
        // not skipped. Together with camId null and isExhausted TRUE, this finds a free blank set
        // up exactly as described.
        return lambdaQuery()
                .eq(Blank::getSpecification, specification)
                .eq(Blank::getUserMaterialId, userMaterialId)
                .eq(Blank::getColorId, colorId)
                .eq(Blank::getStrategyMachineId, strategyMachineId)
                .eq(Blank::getJigId, jigId)
                .eq(Blank::getSilo, silo)
                .eq(Blank::getColletId, colletId)
                .eq(Blank::getCamId, null)
                .eq(Blank::getIsExhausted, Boolean.TRUE)
                .eq(Blank::getIsDelete, Boolean.FALSE)
                .one();
    }

    /**
     * Unbound usable round cakes of this material on one of the jigs.
     */
    public List<Blank> getRoundBlanks(String material, Collection<Integer> jigIds) {
        // A null or empty jigIds returns an empty list before querying. Unlike the getBlanks
        // overloads, this one filters on material, not userMaterialId or colour.
        if (ObjectUtils.isEmpty(jigIds)) {
            return Collections.emptyList();
        }
        return lambdaQuery()
                .eq(Blank::getShapeType, EmbryopieceEnum.ROUND_CAKES.getCode())
                .eq(Blank::getMaterial, material)
                .in(Blank::getJigId, jigIds)
                .eq(Blank::getCamId, null)
                .eq(Blank::getIsExhausted, Boolean.TRUE)
                .eq(Blank::getIsDelete, Boolean.FALSE)
                .list();
    }

    /**
     * Unbound usable porcelain cubes at least as long, wide and high as asked, smallest volume
     * first, leaving out the given blank ids.
     */
    public List<Blank> getBlanks(BigDecimal length, BigDecimal width, BigDecimal height, String userMaterialId,
                                 Long colorId, Collection<String> excludeIds) {
        // Sizes are compared axis by axis, never rotated. A request of length 10, width 12, height
        // 14 rejects a cube stored as 14, 12, 10: length 14 >= 10 and width 12 >= 12 pass, but
        // height 10 >= 14 fails. excludeIds only filters when it is non-empty. Blanks without
        // strategyMachineId or jigId are left out. Ascending volume means the first element is the
        // smallest cube that fits.
        return lambdaQuery()
                .eq(Blank::getShapeType, EmbryopieceEnum.PORCELAIN_CUBE.getCode())
                .gte(Blank::getLength, length)
                .gte(Blank::getWidth, width)
                .gte(Blank::getHeight, height)
                .eq(Blank::getUserMaterialId, userMaterialId)
                .eq(Blank::getColorId, colorId)
                .nin(!ObjectUtils.isEmpty(excludeIds), Blank::getId, excludeIds)
                .eq(Blank::getCamId, null)
                .ne(Blank::getStrategyMachineId, null)
                .ne(Blank::getJigId, null)
                .eq(Blank::getIsExhausted, Boolean.TRUE)
                .eq(Blank::getIsDelete, Boolean.FALSE)
                .orderByAsc(Blank::getVolume)
                .list();
    }

    /**
     * Usable round cakes of this material, colour and diameter whose remaining area is above the
     * residual limit, bound to a cam or not.
     */
    public List<Blank> getBlanks(String userMaterialId, Long colorId, BigDecimal residualArea, BigDecimal diameter) {
        // Area must be strictly greater than residualArea. With residualArea 100, a cake with area
        // 100 is excluded and one with 120 is kept. This is the only lookup here that returns
        // usable blanks without a camId filter.
        return lambdaQuery()
                .eq(Blank::getShapeType, EmbryopieceEnum.ROUND_CAKES.getCode())
                .eq(Blank::getUserMaterialId, userMaterialId)
                .eq(Blank::getColorId, colorId)
                .eq(Blank::getDiameter, diameter)
                .gt(Blank::getArea, residualArea)
                .ne(Blank::getStrategyMachineId, null)
                .ne(Blank::getJigId, null)
                .eq(Blank::getIsExhausted, Boolean.TRUE)
                .eq(Blank::getIsDelete, Boolean.FALSE)
                .list();
    }

    /**
     * Unbound usable round cakes of exactly this height, material, colour and diameter.
     */
    public List<Blank> getBlanks(BigDecimal height, String userMaterialId, Long colorId, BigDecimal diameter) {
        // Height is an exact match here, unlike the gte checks of the cube overload, so a request
        // for height 16 skips a cake of height 18.
        return lambdaQuery()
                .eq(Blank::getShapeType, EmbryopieceEnum.ROUND_CAKES.getCode())
                .eq(Blank::getHeight, height)
                .eq(Blank::getUserMaterialId, userMaterialId)
                .eq(Blank::getColorId, colorId)
                .eq(Blank::getDiameter, diameter)
                .eq(Blank::getCamId, null)
                .ne(Blank::getStrategyMachineId, null)
                .ne(Blank::getJigId, null)
                .eq(Blank::getIsExhausted, Boolean.TRUE)
                .eq(Blank::getIsDelete, Boolean.FALSE)
                .list();
    }

    /**
     * Distinct userMaterialIds of the live blanks matching the query.
     */
    public List<String> getUserMaterialIds(Query query) {
        // The field name is given as a string and must match the stored document field, not the
        // getter.
        return distinct(query, "userMaterialId", String.class);
    }

    public List<String> getSpecificationList(Query query) {
        return distinct(query, "specification", String.class);
    }

    /**
     * Distinct heights, lowest first.
     */
    public List<BigDecimal> getHeightList(Query query) {
        // The distinct values are sorted here, not by the query. BigDecimal natural order is
        // numeric, so 9.5 comes before 10.
        List<BigDecimal> heights = distinct(query, "height", BigDecimal.class);
        heights.sort(Comparator.naturalOrder());
        return heights;
    }

    /**
     * Adds an isDelete criterion to the caller's Query itself. The Query must not already
     * constrain isDelete, and must not be reused for a second call, because Spring Data's Query
     * rejects a second criterion on the same key. Null values are removed from the distinct
     * result.
     */
    private <R> List<R> distinct(Query query, String field, Class<R> resultClass) {
        query.addCriteria(Criteria.where("isDelete").is(Boolean.FALSE));
        return mongoTemplate.findDistinct(query, field, Blank.class, resultClass).stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    public void updateCamId(String id, String camId) {
        // Setting a camId takes the blank out of every unbound lookup above, since they all
        // require camId to be null.
        lambdaUpdate()
                .set(Blank::getCamId, camId)
                .set(Blank::getGmtModified, DateUtil.nowByStamp())
                .eq(Blank::getId, id)
                .update();
    }

    /**
     * Unbinds the cam's blanks, so they count as unused again.
     */
    public void reSetByCamId(String camId) {
        // Removes the field instead of setting null; the camId null filters of the lookups match
        // either way. Soft-deleted blanks of the cam are unbound too.
        lambdaUpdate()
                .unset(Blank::getCamId)
                .set(Blank::getGmtModified, DateUtil.nowByStamp())
                .eq(Blank::getCamId, camId)
                .update();
    }

    public void changeCamCollect(String camId, Integer oldColletId, Integer newColletId) {
        // Moves the cam's live blank from one collet to another. gmtModified is not updated here,
        // unlike updateCamId.
        lambdaUpdate()
                .set(Blank::getColletId, newColletId)
                .eq(Blank::getCamId, camId)
                .eq(Blank::getColletId, oldColletId)
                .eq(Blank::getIsDelete, Boolean.FALSE)
                .update();
    }

    public void updateEquipmentIdByCamId(String equipmentId, String camId) {
        // None of the cam-keyed updates from here on filter on isDelete or touch gmtModified, so
        // they also change the cam's soft-deleted blanks.
        lambdaUpdate()
                .set(Blank::getEquipmentId, equipmentId)
                .eq(Blank::getCamId, camId)
                .update();
    }

    public void updateJigIdAndStrategyMachineIdByCamId(Integer jigId, Integer strategyMachineId, String camId) {
        lambdaUpdate()
                .set(Blank::getJigId, jigId)
                .set(Blank::getStrategyMachineId, strategyMachineId)
                .eq(Blank::getCamId, camId)
                .update();
    }

    public void updateStrategyIdByCamId(String camId, Integer strategyMachineId) {
        lambdaUpdate()
                .set(Blank::getStrategyMachineId, strategyMachineId)
                .eq(Blank::getCamId, camId)
                .update();
    }

    public void updateAreaByCamId(BigDecimal area, String camId) {
        // The residual-area overload of getBlanks compares against this value, so lowering it to
        // the residual limit or below takes the cake out of that search.
        lambdaUpdate()
                .set(Blank::getArea, area)
                .eq(Blank::getCamId, camId)
                .update();
    }

    public void updateLastUseTimeByCamId(String camId) {
        lambdaUpdate()
                .set(Blank::getLastUseTime, DateUtil.nowByStamp())
                .eq(Blank::getCamId, camId)
                .update();
    }

    public void updateIsExhaustedByCamId(String camId, Boolean isExhausted) {
        // Setting FALSE removes the cam's blanks from every lookup that requires isExhausted TRUE.
        lambdaUpdate()
                .set(Blank::getIsExhausted, isExhausted)
                .eq(Blank::getCamId, camId)
                .update();
    }

    public void updateExhaustedById(String id, boolean isExhausted) {
        // Targets a single blank by id, whether or not it is bound to a cam.
        lambdaUpdate()
                .set(Blank::getIsExhausted, isExhausted)
                .eq(Blank::getId, id)
                .update();
    }

    /**
     * 采集图片，按 cam 和夹头定位坯料
     */
    public void updateImage(String camId, Integer colletId, String image) {
        // There is no isDelete filter, so a deleted blank in that cam and collet gets the image as
        // well.
        lambdaUpdate()
                .set(Blank::getImage, image)
                .eq(Blank::getCamId, camId)
                .eq(Blank::getColletId, colletId)
                .update();
    }

    public void deleteById(String id) {
        // A soft delete: the document stays, lookups that filter on isDelete false stop returning
        // it, and the cam lookups can still reach it through their live-first ordering.
        lambdaUpdate()
                .set(Blank::getIsDelete, Boolean.TRUE)
                .eq(Blank::getId, id)
                .update();
    }

    public void deleteByCamId(String camId) {
        // restoreByCamIds reverses this for whole cams by flipping the same flag back.
        lambdaUpdate()
                .set(Blank::getIsDelete, Boolean.TRUE)
                .eq(Blank::getCamId, camId)
                .update();
    }

    public void deleteByCamIdAndColletIds(String camId, Collection<Integer> colletIds) {
        // A null or empty collet list returns before any update, so nothing is deleted.
        if (ObjectUtils.isEmpty(colletIds)) {
            return;
        }
        lambdaUpdate()
                .set(Blank::getIsDelete, Boolean.TRUE)
                .eq(Blank::getCamId, camId)
                .in(Blank::getColletId, colletIds)
                .update();
    }

    public void restoreByCamIds(Collection<String> camIds) {
        // Restores every blank of these cams, including blanks deleted one by one by id or collet
        // before the cam was deleted.
        if (ObjectUtils.isEmpty(camIds)) {
            return;
        }
        lambdaUpdate()
                .set(Blank::getIsDelete, Boolean.FALSE)
                .in(Blank::getCamId, camIds)
                .update();
    }
}
