/*
 * Declares how style units are stored per order, on top of the Mongo IService base for StyleUnit.
 * It covers saving or overwriting an order's units, deleting and querying them by order id, repair
 * type or material, rewriting their material from a UserMaterial, and setting a list of directions
 * for one order.
 */
package com.prinono.dentalstation.service;

import com.anwen.mongo.service.IService;
import com.prinono.dentalstation.entity.dto.AttachOrderDto;
import com.prinono.dentalstation.entity.dto.MaterialStyleUnitDto;
import com.prinono.dentalstation.entity.dto.StyleUnitDto;
import com.prinono.dentalstation.entity.entity.mongo.StyleUnit;
import com.prinono.dentalstation.entity.entity.mongo.UserMaterial;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;

/**
 * Extends IService<StyleUnit>, so implementations also inherit that library's generic CRUD methods
 * next to these order-scoped ones.
 */
public interface StyleUnitService extends IService<StyleUnit> {

    /**
     * 新增或者覆盖保存式样单位
     *
     * @param orderDto
     */
    void coverSave(AttachOrderDto orderDto);

    /**
     * 覆盖保存式样单位
     * @param styleUnits 存入数据
     */
    void cover(String orderId,List<StyleUnit> styleUnits);

    /**
     * 根据订单id删除式样单位
     * @param orderId
     */
    void deleteByOrderId(String orderId);

    /**
     * 根据订单id删除式样单位
     * @param orderIds
     */
    void deleteByOrderId(List<String> orderIds);

    /**
     * 根据订单id查询式样单位
     * 默认按牙号排序
     * 没有为空
     * @param orderId
     * @return
     */
    List<StyleUnit> getStyleUnitByOrderId(String orderId);

    /**
     * 获取式样单位信息，返回材料属性
     * @param orderId
     * @return
     */
    List<MaterialStyleUnitDto> getMaterialStyleUnitByOrderId(String orderId);

    /**
     * 根据订单id查询式样单位
     * 默认按牙号排序
     * 没有为空
     * @param orderId
     * @return
     */
    List<StyleUnitDto> getStyleUnitDtoByOrderId(String orderId);

    /**
     * 根据订单id查询类型
     * @param orderId
     * @return
     */
    List<StyleUnit> getByOrderIdAndRepairType(String orderId,int repairType);

    /**
     * 根据订单id查询式样单位
     * @param orderIds
     */
    List<StyleUnit> getListByOrderIds(List<String> orderIds);

    /**
     * Same argument types as getByOrderIdAndRepairType; repairType is a primitive int and cannot
     * be null.
     */
    List<StyleUnit> getStyleUnit(String orderId,int repairType);

    /**
     * List overload that matches several repair types in one call instead of a single int.
     */
    List<StyleUnit> getStyleUnit(String orderId, List<Integer> repairTypes);

    List<String> getOrderIdByMaterialName(String materialName);

    List<String> getOrderIdByUserMaterialName(String userMaterialName);

    /**
     * Accepts any Collection of user material ids, while getUsedUserMaterialIds below takes only a
     * List.
     */
    List<String> getOrderIdByUserMaterialIds(Collection<String> userMaterialIds);

    void updateMaterial(UserMaterial userMaterial);

    List<String> getUsedUserMaterialIds(List<String> userMaterialIds);

    /**
     * directions is a list of BigDecimal values for the units of one order.
     */
    void updateDirection(String orderId, List<BigDecimal> directions);
}
