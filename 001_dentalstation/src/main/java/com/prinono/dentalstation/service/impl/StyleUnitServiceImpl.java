/*
 * Stores and queries the per-tooth StyleUnit records of an order in MongoDB. Some writes go
 * through the inherited lambda query helpers and some go directly through MongoTemplate. The cover
 * methods replace all units of an order by deleting before saving. coverSave also updates the
 * order's type and staff and records an ORDER_UPDATE operation. Reads can enrich units with a
 * material class id, resolved from the MaterialClass collection, or with the CAM NC files of the
 * tooth's models. Other methods look up order ids by material, or push changed user material
 * fields and directions into existing units.
 */
package com.prinono.dentalstation.service.impl;

import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.dentalstation.entity.dto.AttachOrderDto;
import com.prinono.dentalstation.entity.dto.MaterialStyleUnitDto;
import com.prinono.dentalstation.entity.dto.StyleUnitDto;
import com.prinono.dentalstation.entity.entity.mongo.MaterialClass;
import com.prinono.dentalstation.entity.entity.mongo.OrderCamNcFile;
import com.prinono.dentalstation.entity.entity.mongo.OrderModel;
import com.prinono.dentalstation.entity.entity.mongo.StyleUnit;
import com.prinono.dentalstation.entity.entity.mongo.UserMaterial;
import com.prinono.dentalstation.entity.enums.OrderOptType;
import com.prinono.dentalstation.repository.MaterialClassRepository;
import com.prinono.dentalstation.service.OrderCamNcFileService;
import com.prinono.dentalstation.service.OrderModelService;
import com.prinono.dentalstation.service.OrderOperationService;
import com.prinono.dentalstation.service.OrderService;
import com.prinono.dentalstation.service.StyleUnitService;
import com.prinono.dentalstation.service.UserMaterialService;
import com.prinono.dentalstation.util.BeanCopierUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

@Service
public class StyleUnitServiceImpl extends ServiceImpl<StyleUnit> implements StyleUnitService {

    @Autowired
    private OrderOperationService orderOperationService;

    @Autowired
    private OrderService orderService;

    @Autowired
    private OrderModelService orderModelService;

    @Autowired
    private OrderCamNcFileService orderCamNcFileService;

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private MaterialClassRepository materialClassRepository;

    @Autowired
    private UserMaterialService userMaterialService;


    @Override
    public void coverSave(AttachOrderDto attachOrderDto) {
        // An empty tooth list changes nothing, and the order is not touched either.
        if(ObjectUtils.isEmpty(attachOrderDto.getToothList())){
            return;
        }
        // The order id comes from the first tooth, so all teeth in the list are expected to belong
        // to the same order.
        var orderId = attachOrderDto.getToothList().get(0).getOrderId();
        orderService.updateOrderType(orderId, attachOrderDto.getOrderType()); // 更新订单类型

        orderService.updateOperateStaff(orderId);
        // Existing units are deleted before the new ones are saved, so the call replaces the
        // order's units rather than appending to them.
        deleteByOrderId(orderId);
        List<StyleUnit> styleUnits = BeanCopierUtil.copyList(attachOrderDto.getToothList(),StyleUnit.class );
        this.saveBatch(styleUnits);
        // The operation is recorded only after the new units are saved.
        orderOperationService.record(orderId, OrderOptType.ORDER_UPDATE.code);

    }

    @Override
    public void cover(String orderId, List<StyleUnit> list) {
        // The delete always runs, so an empty list clears every unit of the order. saveBatch is
        // skipped only because there is nothing to insert.
        deleteByOrderId(orderId);
        if(!list.isEmpty()){
            this.saveBatch(list);
        }
    }

    @Override
    public void deleteByOrderId(String orderId) {
        // The filter uses the stored field name "orderId" as a literal string.
        Query query = Query.query(Criteria.where("orderId").is(orderId));
        this.mongoTemplate.remove(query, StyleUnit.class);
    }

    @Override
    public void deleteByOrderId(List<String> orderIds) {
        // Every unit whose orderId is in the given list is removed with a single query.
        Query query = Query.query(Criteria.where("orderId").in(orderIds));
        this.mongoTemplate.remove(query, StyleUnit.class);
    }

    @Override
    public List<StyleUnit> getStyleUnitByOrderId(String orderId) {
        return lambdaQuery().eq(StyleUnit::getOrderId, orderId).list();
    }

    @Override
    public  List<MaterialStyleUnitDto> getMaterialStyleUnitByOrderId(String orderId) {
        List<StyleUnit> unitList = getStyleUnitByOrderId(orderId);
        if(CollectionUtils.isEmpty(unitList)){
            return Collections.emptyList();
        }
        // User materials are loaded in one call for all units, so the loop below does no per-unit
        // lookups.
        Set<String> userMaterialIds = unitList.stream().map(StyleUnit::getUserMaterialId).collect(Collectors.toSet());
        Map<String, UserMaterial> userMaterialMap = userMaterialService.getIdMap(userMaterialIds);

        List<MaterialClass> list = materialClassRepository.list();
        // Keys join the material and the shape type with "@", so material Zr with shape type 2
        // gives "Zr@2". When two classes share a key, the later one in the list wins.
        Map<String, String> map = list.stream().collect(Collectors.toMap(m -> m.getMaterial()+"@"+m.getShapeType(),
                MaterialClass::getId, (a, b) -> b ));
        List<MaterialStyleUnitDto> materialStyleUnitList = BeanCopierUtil.copyList(unitList, MaterialStyleUnitDto.class);
        for (MaterialStyleUnitDto unit : materialStyleUnitList) {
            // A unit with a shape type takes the class of its own material name and shape type,
            // which may be null when nothing matches.
            if(unit.getMaterialShapeType()!=null){
                String materialClassId = map.get(unit.getMaterialName() + "@" + unit.getMaterialShapeType());
                unit.setMaterialClassId(materialClassId);
            }
            // Units still without a class id fall back to the name and shape type of their user
            // material. For example, a unit whose "Zr@2" lookup missed tries the key built from
            // its user material, such as "ZrX@2".
            if(unit.getMaterialClassId()==null&&unit.getUserMaterialId()!=null){
                Optional.ofNullable(userMaterialMap.get(unit.getUserMaterialId())).
                        map(u-> u.getMaterialName() + "@" + u.getShapeType()).map(map::get)
                        .ifPresent(unit::setMaterialClassId);
            }
        }
        return materialStyleUnitList;
    }

    @Override
    public List<StyleUnitDto> getStyleUnitDtoByOrderId(String orderId) {
        List<StyleUnit> unitList = getStyleUnitByOrderId(orderId);
        if(CollectionUtils.isEmpty(unitList)){
            return Collections.emptyList();
        }
        List<StyleUnitDto> list = BeanCopierUtil.copyList(unitList, StyleUnitDto.class);
        // NC file lookup runs only on a non-empty list, because setNcFileInfo reads the first
        // element.
        setNcFileInfo(list);
        return list;
    }


    /**
     * Attaches to each unit the NC files of every model made for its tooth. Model and NC lookups
     * are done once for the whole order rather than per unit.
     */
    private void setNcFileInfo(List<StyleUnitDto> list) {
        var orderId = list.get(0).getOrderId();
        Set<String> teeth = list.stream().map(StyleUnit::getTooth).collect(Collectors.toSet());

        List<OrderModel> orderModelList = orderModelService.getByOrderIdAndTeeth(orderId, teeth);
        Set<String> modelIds = orderModelList.stream().map(OrderModel::getId).collect(Collectors.toSet());
        List<OrderCamNcFile> ncFileList = orderCamNcFileService.getBytModelIds(modelIds);
        Map<String, List<String>> toothModelIdMap = new HashMap<>();
        // One tooth can have several models, so each tooth maps to a list of model ids.
        for (OrderModel orderModel : orderModelList) {
            List<String> modelList = toothModelIdMap.computeIfAbsent(orderModel.getTooth(), k -> new ArrayList<>());
            modelList.add(orderModel.getId());
        }
        Map<String, List<OrderCamNcFile>> modelIdNcMap = new HashMap<>();
        // One NC file can cover several models, so it is indexed under each of its model ids.
        for (OrderCamNcFile ncFile : ncFileList) {
            for (String modelId : ncFile.getModelIdList()) {
                List<OrderCamNcFile> ncList = modelIdNcMap.computeIfAbsent(modelId, k -> new ArrayList<>());
                ncList.add(ncFile);
            }
        }
        for (StyleUnitDto dto : list) {
            // Units whose tooth has no model keep their existing ncFileList unchanged.
            List<String> mIds = toothModelIdMap.get(dto.getTooth());
            if(CollectionUtils.isEmpty(mIds)){
                continue;
            }
             // The files from all models of the tooth are joined without removing duplicates. An
             // NC file shared by two models of the same tooth therefore appears twice.
             List<OrderCamNcFile> ncFiles = mIds.stream().map(modelIdNcMap::get)
                    .filter(Objects::nonNull).flatMap(Collection::stream).collect(Collectors.toList());
             dto.setNcFileList(ncFiles);
        }
    }

    @Override
    public List<StyleUnit> getByOrderIdAndRepairType(String orderId, int code) {
        // The query keeps units that match both the order and the exact repair type code.
        return this.lambdaQuery().eq(StyleUnit::getOrderId, orderId).eq(StyleUnit::getRepairType, code).list();
    }

    @Override
    public List<StyleUnit> getListByOrderIds(List<String> orderIds) {
        return lambdaQuery().in(StyleUnit::getOrderId, new ArrayList<>(orderIds)).list();
    }


    @Override
    public List<StyleUnit> getStyleUnit(String orderId, int repairType) {
        return lambdaQuery().eq(StyleUnit::getOrderId, orderId).eq(StyleUnit::getRepairType, repairType).list();
    }
    @Override
    public List<StyleUnit> getStyleUnit(String orderId, List<Integer> repairTypes) {
        // The query keeps units of the order whose repair type is any of the given codes.
        return lambdaQuery().eq(StyleUnit::getOrderId, orderId).in(StyleUnit::getRepairType,
                new ArrayList<>(repairTypes)).list();
    }

    @Override
    public List<String> getOrderIdByMaterialName(String materialName) {
        // Only orderId is projected. The result has one entry per matching unit, so the same order
        // id can repeat.
        List<StyleUnit> list = lambdaQuery().eq(StyleUnit::getMaterialName, materialName)
                .projectDisplay(StyleUnit::getOrderId).list();
        return list.stream().map(StyleUnit::getOrderId).collect(Collectors.toList());
    }

    @Override
    public List<String> getOrderIdByUserMaterialName(String userMaterialName) {
        List<StyleUnit> list = lambdaQuery().eq(StyleUnit::getUserMaterialName, userMaterialName)
                .projectDisplay(StyleUnit::getOrderId).list();
        return list.stream().map(StyleUnit::getOrderId).collect(Collectors.toList());
    }

    @Override
    public List<String> getOrderIdByUserMaterialIds(Collection<String> userMaterialIds) {
        // The query matches units that point at any of the given user material ids, and repeated
        // order ids are kept.
        List<StyleUnit> list = lambdaQuery().in(StyleUnit::getUserMaterialId, userMaterialIds)
                .projectDisplay(StyleUnit::getOrderId).list();
        return list.stream().map(StyleUnit::getOrderId).collect(Collectors.toList());
    }

    @Override
    public void updateMaterial(UserMaterial userMaterial) {
        // The user material's name, display name, brand and category are copied into every unit
        // that references it, so stored copies follow changes to the material.
        lambdaUpdate().set(StyleUnit::getMaterialName, userMaterial.getMaterialName())
                .set(StyleUnit::getUserMaterialName, userMaterial.getUserMaterialName())
                .set(StyleUnit::getBrand, userMaterial.getBrand())
                .set(StyleUnit::getCategory, userMaterial.getCategory())
                .eq(StyleUnit::getUserMaterialId, userMaterial.getId()).update();
    }

    @Override
    public List<String> getUsedUserMaterialIds(List<String> orderIds) {
        Query query = Query.query(Criteria.where("orderId").in(orderIds));
        // The query returns each distinct userMaterialId found among the units of the given
        // orders.
        return  mongoTemplate.findDistinct(query, "userMaterialId",
                StyleUnit.class, String.class);

    }

    @Override
    public void updateDirection(String id, List<BigDecimal> direction) {
        // Only the direction of the unit with this id is replaced, and its other fields stay as
        // they are.
        lambdaUpdate().set(StyleUnit::getDirection,direction).eq(StyleUnit::getId, id).update();
    }
}
