/*
 * Builds the OrderUPCADInputEntity that starts a CAD design run for one order. It draws on the
 * order, its scanner record, its style units, the material and style tables, the implant brand and
 * model tables and an optional stored design parameter. startCadDesignInfo is the single public
 * method: for complete-denture orders it calls setFullMouth. For every other order type it first
 * rewrites wax style types, builds a material map, and then runs setRepair and setPlant over the
 * same unit list. setRepair and setPlant split units by repair type and look each other up by
 * tooth, so a plant unit on a tooth that also has a repair unit ends up as implant info inside the
 * repair entity rather than as its own entry. Material and equipment entities are built fresh for
 * each unit, so a per-tooth thickness change stays with that unit.
 */
package com.prinono.dentalstation.service.impl;

import com.anwen.mongo.conditions.query.LambdaQueryChainWrapper;
import com.prinono.dentalstation.dao.MaterialMapper;
import com.prinono.dentalstation.dao.ProductPlantBrandMapper;
import com.prinono.dentalstation.dao.ProductPlantModelMapper;
import com.prinono.dentalstation.dao.StyleMapper;
import com.prinono.dentalstation.entity.dto.caddesign.CADBaseEntity;
import com.prinono.dentalstation.entity.dto.caddesign.CadEquipmentEntity;
import com.prinono.dentalstation.entity.dto.caddesign.CadMaterialEntity;
import com.prinono.dentalstation.entity.dto.caddesign.CopingEntity;
import com.prinono.dentalstation.entity.dto.caddesign.CopingStyleEntity;
import com.prinono.dentalstation.entity.dto.caddesign.CrownEntity;
import com.prinono.dentalstation.entity.dto.caddesign.CrownStyleEntity;
import com.prinono.dentalstation.entity.dto.caddesign.ImplantInfo;
import com.prinono.dentalstation.entity.dto.caddesign.ImplantLibrary;
import com.prinono.dentalstation.entity.dto.caddesign.InlayEntity;
import com.prinono.dentalstation.entity.dto.caddesign.InlayStyleEntity;
import com.prinono.dentalstation.entity.dto.caddesign.OnlyAbutment;
import com.prinono.dentalstation.entity.dto.caddesign.OnlyAbutmentStyleEntity;
import com.prinono.dentalstation.entity.dto.caddesign.OrderUPCADInputEntity;
import com.prinono.dentalstation.entity.dto.caddesign.ReduceCopingEntity;
import com.prinono.dentalstation.entity.dto.caddesign.ReduceCopingStyleEntity;
import com.prinono.dentalstation.entity.dto.caddesign.ShoulderEntity;
import com.prinono.dentalstation.entity.entity.mongo.DesignParam;
import com.prinono.dentalstation.entity.entity.mongo.Order;
import com.prinono.dentalstation.entity.entity.mongo.OrderModel;
import com.prinono.dentalstation.entity.entity.mongo.OrderScanner;
import com.prinono.dentalstation.entity.entity.mongo.StyleUnit;
import com.prinono.dentalstation.entity.entity.sys.Material;
import com.prinono.dentalstation.entity.entity.sys.ProductPlantBrand;
import com.prinono.dentalstation.entity.entity.sys.ProductPlantModel;
import com.prinono.dentalstation.entity.entity.sys.Style;
import com.prinono.dentalstation.entity.enums.ModelTypeEnum;
import com.prinono.dentalstation.entity.enums.OrderTypeEnum;
import com.prinono.dentalstation.entity.enums.RepairTypeEnum;
import com.prinono.dentalstation.entity.enums.StyleEnum;
import com.prinono.dentalstation.entity.enums.ToothEnum;
import com.prinono.dentalstation.entity.request.StartCadReq;
import com.prinono.dentalstation.frame.model.SecurityContext;
import com.prinono.dentalstation.service.CadParamBuildService;
import com.prinono.dentalstation.service.DesignParamService;
import com.prinono.dentalstation.service.LocalFileService;
import com.prinono.dentalstation.service.OrderModelService;
import com.prinono.dentalstation.service.OrderScannerService;
import com.prinono.dentalstation.service.OrderService;
import com.prinono.dentalstation.service.StyleUnitService;
import com.prinono.dentalstation.util.DataUtils;
import com.prinono.dentalstation.util.IdentityTrans;
import com.prinono.dentalstation.util.ParamConversionUtil;
import com.prinono.dentalstation.util.PathUtil;
import com.prinono.dentalstation.util.TransLanguageUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

/**
 * Besides the injected collaborators it keeps no fields; every list and map used while building is
 * a local of the call that creates it.
 */
@Service
public class CadParamBuildServiceImpl implements CadParamBuildService {

    @Autowired
    private OrderService orderService;

    @Autowired
    private OrderScannerService orderScannerService;

    @Autowired
    private StyleUnitService styleUnitService;

    @Autowired
    private LocalFileService localFileService;

    /**
     * Used three ways. selectBatchNames builds the per-order material map, selectByName resolves
     * each unit's material, and getFirst is the fallback both for a unit's Material and for the
     * default CadMaterialEntity.
     */
    @Autowired
    private MaterialMapper materialMapper;

    /**
     * Read once per setRepair call via getAll; the styles are grouped by material id so each
     * repair unit can pick the template whose style type matches its kind.
     */
    @Autowired
    private StyleMapper styleMapper;

    @Autowired
    private ProductPlantBrandMapper productPlantBrandMapper;

    @Autowired
    private ProductPlantModelMapper productPlantModelMapper;

    @Autowired
    private DesignParamService designParamService;

    @Autowired
    private OrderModelService orderModelService;

    /**
     * Order matters: fixUpCadWaxStyleType changes the style types of the loaded units before
     * getMaterialEntityMap, setRepair and setPlant read them, so the wax rewrite decides which
     * output list each unit lands in. The order's fields are read without a check, so the order
     * must exist; a missing scanner only leaves scannerType unset.
     */
    @Override
    public OrderUPCADInputEntity startCadDesignInfo(StartCadReq req) {
        Order order = orderService.getOrderById(req.getOrderId());
        OrderScanner orderScanner = orderScannerService.getScannerByOrderId(req.getOrderId());
        // The name prefers the lab order number when it has non-whitespace text. For example,
        // labOrderNum " " falls back to orderNum, because StringUtils.hasText ignores whitespace.
        String orderNum = StringUtils.hasText(order.getLabOrderNum()) ? order.getLabOrderNum() : order.getOrderNum();
        OrderUPCADInputEntity upCadInput = new OrderUPCADInputEntity();
        upCadInput.setExportedModelTransform(req.getExportedModelTransform());
        // Articulator data is copied only when supplied, so a null request value never overwrites
        // the entity's field.
        if (req.getExoArticulator() != null) {
            upCadInput.setExoArticulator(req.getExoArticulator());
        }
        // Compares against the enum code; complete-denture orders skip the material and style
        // lookups and only list bridges, trays and posts.
        if (order.getOrderType() != OrderTypeEnum.COMPLETE_DENTURE.code) {
            List<StyleUnit> units = styleUnitService.getStyleUnitByOrderId(req.getOrderId());
            fixUpCadWaxStyleType(req.getCadType(), units);
            Map<Integer, CadMaterialEntity> materialEntityMap = this.getMaterialEntityMap(units);
            setRepair(upCadInput, order, units, materialEntityMap, req);
            setPlant(upCadInput, order, units, materialEntityMap);
        } else {
            setFullMouth(upCadInput, req.getOrderId());
        }
        // The stored order type is mapped through OrderTypeEnum.getStartCADType rather than passed
        // through unchanged.
        upCadInput.setOrderType(OrderTypeEnum.getStartCADType(order.getOrderType()));
        upCadInput.setName(orderNum);
        upCadInput.setNotationType(req.getNotationType());
        // Both ids are parsed as long values; a non-numeric order id or staff id makes
        // Long.parseLong throw NumberFormatException and ends the whole build.
        upCadInput.setOrderId(Long.parseLong(order.getId()));
        upCadInput.setStaffId(Long.parseLong(SecurityContext.getStaffId()));
        // The path starts out null and is only filled for cadType 5 below.
        upCadInput.setPath(null);

        // processFile 0 gives updateStatus 3; null or any other value gives 1. For example,
        // processFile 2 gives 1.
        if (req.getProcessFile() != null && req.getProcessFile() == 0) {
            upCadInput.setUpdateStatus(3);
        } else {
            upCadInput.setUpdateStatus(1);
        }

        if (orderScanner != null && orderScanner.getScanType() != null) {
            upCadInput.setScannerType(orderScanner.getScanType());
        }

        upCadInput.setLanguage(TransLanguageUtil.languageTrans(SecurityContext.getLanguage()));
        upCadInput.setIsCadView(req.getIsCadView());
        // cadType is unboxed here, so it must be non-null from this point; fixUpCadWaxStyleType
        // tolerates null but this comparison does not. Type 5 points the run at a local output
        // folder built from workspace, order id, lab order number and request time, and sets the
        // margin line file name and the origin under the local address.
        if (req.getCadType() == 5) {
            String outputPath = PathUtil.cadOutputPath(req.getWorkspace(), req.getOrderId(), order.getLabOrderNum(), req.getTime().toString());
            upCadInput.setPath(PathUtil.getLocalPath(outputPath));
            upCadInput.setMarginLine("marginLine.json");
            upCadInput.setOrigin(SecurityContext.getLocalAddr() + "/cloudServer/cloud/aiCad/");
        }
        // Type 1 names the margin line file only when the query for a MARGIN_LINE_JSON model of
        // this order returns a record; only whether a record came back matters, and its contents
        // are not read.
        if (req.getCadType() == 1) {
            OrderModel marginLineModel = orderModelService.lambdaQuery().eq(OrderModel::getOrderId, req.getOrderId())
                    .eq(OrderModel::getType, ModelTypeEnum.MARGIN_LINE_JSON.code).orderByDesc(OrderModel::getGmtCreate).one();
            if (marginLineModel != null) {
                upCadInput.setMarginLine("marginLine.json");
            }
        }
        return upCadInput;
    }

    /**
     * For cadType 1 only, teeth that carry more than one unit have their wax full crown or wax
     * back-cut type replaced by the plain type. An example is a wax full crown plus an implant
     * unit on one tooth. setRepair then puts them in crownStyles or reduceCopingStyles instead of
     * waxCrown or waxReduceCoping. A tooth with a single unit keeps its wax type. The StyleUnit
     * objects are changed in place, which is why this must run before setRepair reads them.
     */
    private void fixUpCadWaxStyleType(Integer cadType, List<StyleUnit> units) {
        if (cadType == null || cadType != 1) {
            return;
        }
        Map<String, List<StyleUnit>> map = units.stream().collect(Collectors.groupingBy(StyleUnit::getTooth));
        for (Map.Entry<String, List<StyleUnit>> unitEntry : map.entrySet()) {
            // groupingBy never yields a null or empty group, so the size check does the work: one
            // unit on a tooth means nothing to rewrite.
            if (unitEntry.getValue() == null || unitEntry.getValue().size() == 1) {
                continue;
            }
            // 同一牙位存在多个设计单元时，蜡型类型改为对应的非蜡型类型
            for (StyleUnit unit : unitEntry.getValue()) {
                if (unit.getStyleType().equals(ToothEnum.TOOTH_WAX_FULL_CROWN_TYPE.code)) {
                    unit.setStyleType(ToothEnum.TOOTH_FULL_CROWN_TYPE.code);
                } else if (unit.getStyleType().equals(ToothEnum.TOOTH_WAX_CROWN_BACK_CUT_TYPE.code)) {
                    unit.setStyleType(ToothEnum.TOOTH_CROWN_BACK_CUT_TYPE.code);
                }
            }
        }
    }



    /**
     * Reads only the tooth-repair units of the order. Bridges and posts are lists, while the upper
     * and lower trays are single slots, so if two units share a tray type the later one in
     * iteration order wins. Any style type that is not a bridge or tray falls through to post.
     */
    private void setFullMouth(OrderUPCADInputEntity upCadInput, String orderId) {
        List<StyleUnit> repairUnits = styleUnitService.getByOrderIdAndRepairType(orderId, RepairTypeEnum.TOOTH_REPAIR_TYPE.code);
        List<CADBaseEntity> bridgeList = new ArrayList<>();
        List<CADBaseEntity> post = new ArrayList<>();
        upCadInput.setBridges(bridgeList);
        upCadInput.setPost(post);
        for (StyleUnit unit : repairUnits) {
            Integer toothType = unit.getStyleType();
            if (toothType == ToothEnum.TOOTH_BRIDGE_TYPE.code) {
                // Bridge units keep a multi-tooth value and use multiFDIToFileNumber. Every other
                // unit's tooth must parse as one integer FDI number before conversion, and a
                // non-numeric tooth throws NumberFormatException.
                String bridgeTooth = IdentityTrans.multiFDIToFileNumber(unit.getTooth());
                CADBaseEntity bridge = new CADBaseEntity();
                bridge.setTooth(bridgeTooth);
                bridge.setDesginUnitUuid(String.valueOf(unit.getId()));
                bridgeList.add(bridge);
            } else if (toothType == ToothEnum.UP_DENTAL_TRAY.code) {
                String toothNumber = String.valueOf(IdentityTrans.FDIToFileNumber(Integer.parseInt(unit.getTooth())));
                CADBaseEntity dentalTrayUp = new CADBaseEntity();
                dentalTrayUp.setDesginUnitUuid(unit.getId());
                dentalTrayUp.setTooth(toothNumber);
                upCadInput.setDentalTrayUp(dentalTrayUp);
            } else if (toothType == ToothEnum.DOWN_DENTAL_TRAY.code) {
                String toothNumber = String.valueOf(IdentityTrans.FDIToFileNumber(Integer.parseInt(unit.getTooth())));
                CADBaseEntity dentalTrayDown = new CADBaseEntity();
                dentalTrayDown.setDesginUnitUuid(unit.getId());
                dentalTrayDown.setTooth(toothNumber);
                upCadInput.setDentalTrayDown(dentalTrayDown);
            } else {
                String toothNumber = String.valueOf(IdentityTrans.FDIToFileNumber(Integer.parseInt(unit.getTooth())));
                CADBaseEntity cadBaseEntity = new CADBaseEntity();
                cadBaseEntity.setDesginUnitUuid(unit.getId());
                cadBaseEntity.setTooth(toothNumber);
                post.add(cadBaseEntity);
            }

        }
    }

    /**
     * Returns without setting onlyAbutment or bar when the order has no plant units. Repair units
     * are indexed by tooth, so teeth must be unique among repair units or Collectors.toMap throws
     * IllegalStateException. A plant unit that shares a tooth with a repair unit is skipped here,
     * because setRepair attaches it to the repair entity as implant info.
     */
    private void setPlant(OrderUPCADInputEntity upCadInput, Order order, List<StyleUnit> units, Map<Integer, CadMaterialEntity> materialEntityMap) {
        String orderNum = !StringUtils.hasText(order.getLabOrderNum()) ? order.getOrderNum() : order.getLabOrderNum();
        Map<Integer, List<StyleUnit>> allStyleMap = units.stream().collect(Collectors.groupingBy(StyleUnit::getRepairType));
        List<StyleUnit> plantUnits = allStyleMap.get(RepairTypeEnum.TOOTH_PLANT_TYPE.code);
        if (CollectionUtils.isEmpty(plantUnits)) {
            return;
        }
        List<StyleUnit> repairUnits = allStyleMap.get(RepairTypeEnum.TOOTH_REPAIR_TYPE.code);
        Map<String, StyleUnit> toothPlantMap = new HashMap<>();
        if (!CollectionUtils.isEmpty(repairUnits)) {
            toothPlantMap = repairUnits.stream().collect(Collectors.toMap(StyleUnit::getTooth, t -> t));
        }

        List<OnlyAbutment> onlyAbutmentList = new ArrayList<>();
        List<CADBaseEntity> barList = new ArrayList<>();
        upCadInput.setOnlyAbutment(onlyAbutmentList);
        upCadInput.setBar(barList);
        for (StyleUnit unit : plantUnits) {
            Integer toothType = unit.getStyleType();
            // Rod clamp units go to bar whatever repair units exist, because the tooth-overlap
            // check is only applied in the else branch.
            if (toothType == ToothEnum.TOOTH_ROD_CLAMP_TYPE.code) {
                String bridgeTooth = IdentityTrans.multiFDIToFileNumber(unit.getTooth());
                String filename = localFileService.generateCadFilename(orderNum, unit.getTooth(),
                        toothType.toString(), unit.getMaterialName());
                CADBaseEntity bridge = new CADBaseEntity();
                bridge.setTooth(bridgeTooth);
                bridge.setDesginUnitUuid(String.valueOf(unit.getId()));
                bridge.setFilename(filename);
                barList.add(bridge);
            } else {
                StyleUnit judge = toothPlantMap.get(unit.getTooth());
                if (judge != null) {
                    continue;
                }
                // Material, equipment and file name are resolved for every remaining plant unit,
                // but only personalized abutments produce an entry. Other plant types with no
                // repair unit on their tooth add nothing to the output.
                CadMaterialEntity materialEntity = getOrDefaultMaterialEntity(unit.getMaterialName(), materialEntityMap);
                CadEquipmentEntity equipment = getDefaultCadEquipment();
                String filename = localFileService.generateCadFilename(orderNum, unit.getTooth(),
                        toothType.toString(), unit.getMaterialName());
                if (toothType == ToothEnum.TOOTH_PERSONALIZE_ABUTMENT_TYPE.code) {
                    OnlyAbutment onlyAbutment = new OnlyAbutment();
                    onlyAbutment.setOnlyAbutmentStyleEntity(new OnlyAbutmentStyleEntity());
                    onlyAbutment.setCadMaterial(materialEntity);
                    onlyAbutment.setEquipment(equipment);
                    onlyAbutment.setDesginUnitUuid(unit.getId());
                    // Here the abutment unit itself supplies the implant info, and the implant
                    // info and the abutment share one file name.
                    onlyAbutment.setImplantInfo(getImplantInfo(unit, filename));
                    String toothNumber = String.valueOf(IdentityTrans.FDIToFileNumber(Integer.parseInt(unit.getTooth())));
                    onlyAbutment.setFilename(filename);
                    onlyAbutment.setTooth(toothNumber);
                    onlyAbutmentList.add(onlyAbutment);
                }
            }
        }
    }

    /**
     * Builds every repair output list from tooth-repair units. With no repair units it returns
     * before any list is set. Plant units are indexed by tooth, one per tooth or toMap throws, so
     * a crown, coping or back-cut on an implant can carry that implant's info.
     */
    private void setRepair(OrderUPCADInputEntity upCadInput, Order order, List<StyleUnit> units,
                           Map<Integer, CadMaterialEntity> materialEntityMap, StartCadReq req) {
        String orderNum = StringUtils.hasText(order.getLabOrderNum()) ? order.getLabOrderNum() : order.getOrderNum();
        Map<Integer, List<StyleUnit>> allStyleMap = units.stream().collect(Collectors.groupingBy(StyleUnit::getRepairType));
        List<StyleUnit> repairUnits = allStyleMap.get(RepairTypeEnum.TOOTH_REPAIR_TYPE.code);

        if (CollectionUtils.isEmpty(repairUnits)) {
            return;
        }

        List<StyleUnit> plantUnits = allStyleMap.get(RepairTypeEnum.TOOTH_PLANT_TYPE.code);

        Map<String, StyleUnit> toothPlantMap = new HashMap<>();
        if (!CollectionUtils.isEmpty(plantUnits)) {
            toothPlantMap = plantUnits.stream().collect(Collectors.toMap(StyleUnit::getTooth, t -> t));
        }

        // 设计参数
        ShoulderEntity shoulderEntity = ShoulderEntity.defaultShoulderEntity();
        // Without designParamId the default shoulder is used and designParam stays null; that null
        // is still passed to the designParamService style getters below, together with the system
        // style JSON.
        DesignParam designParam = null;
        if (req.getDesignParamId() != null) {
            designParam = designParamService.getById(req.getDesignParamId());
            shoulderEntity = designParamService.getShoulderEntity(req.getCadType(), designParam);
        }

        // cadType is unboxed here and must be non-null; only type 1 gets the shoulder list.
        if (req.getCadType() == 1) {
            upCadInput.setShoulderList(designParamService.getShoulderList(req.getCadType()));
        }

        List<CrownEntity> crownEntityList = new ArrayList<>();
        List<CopingEntity> copingEntityList = new ArrayList<>();
        List<ReduceCopingEntity> reduceCopingEntityList = new ArrayList<>();
        List<ReduceCopingEntity> reduceCopingBridgeList = new ArrayList<>();
        List<InlayEntity> inlayEntityList = new ArrayList<>();
        List<InlayEntity> onlayList = new ArrayList<>();
        List<InlayEntity> veneerList = new ArrayList<>();
        List<CADBaseEntity> crownBridgeList = new ArrayList<>();
        List<CADBaseEntity> copingBridgeList = new ArrayList<>();
        List<CADBaseEntity> waxBridgeList = new ArrayList<>();
        List<CrownEntity> waxCrownList = new ArrayList<>();
        List<ReduceCopingEntity> waxReduceCopingList = new ArrayList<>();
        List<CADBaseEntity> bridgeList = new ArrayList<>();
        upCadInput.setCrownStyles(crownEntityList);
        upCadInput.setCopingStyles(copingEntityList);
        upCadInput.setReduceCopingStyles(reduceCopingEntityList);
        upCadInput.setReduceCopingBridge(reduceCopingBridgeList);
        upCadInput.setInlayStyles(inlayEntityList);
        upCadInput.setOnlay(onlayList);
        upCadInput.setVeneers(veneerList);
        upCadInput.setCrownBridge(crownBridgeList);
        upCadInput.setCopingBridge(copingBridgeList);
        upCadInput.setWaxBridge(waxBridgeList);
        upCadInput.setWaxCrown(waxCrownList);
        upCadInput.setWaxReduceCoping(waxReduceCopingList);
        upCadInput.setBridges(bridgeList);
        // 系统风格
        Map<Integer, List<Style>> styleMap = styleMapper.getAll().stream().collect(Collectors.groupingBy(Style::getMaterialId));
        for (StyleUnit unit : repairUnits) {
            Integer toothType = unit.getStyleType();
            // Bridge units skip material, style and thickness handling and keep their multi-tooth
            // value; the insert direction is passed only when non-empty, otherwise null.
            if (toothType == ToothEnum.TOOTH_BRIDGE_TYPE.code) {
                String bridgeTooth = IdentityTrans.multiFDIToFileNumber(unit.getTooth());
                String filename = localFileService.generateCadFilename(orderNum, unit.getTooth(),
                        toothType.toString(), unit.getMaterialName());
                CADBaseEntity bridge = new CADBaseEntity();
                bridge.setTooth(bridgeTooth);
                bridge.setDesginUnitUuid(unit.getId());
                bridge.setFilename(filename);
                bridge.setInsertDirection(ObjectUtils.isEmpty(unit.getDirection()) ? null : unit.getDirection());
                bridgeList.add(bridge);
            } else {
                // This Material is used only for its id in the style lookup and for the thickness
                // assignment below. An unknown name falls back to the first material, the same
                // fallback getOrDefaultMaterialEntity uses, so in that case the style templates
                // and the CAD material come from the same row.
                Material material = materialMapper.selectByName(unit.getMaterialName());
                if (material == null) {
                    material = materialMapper.getFirst();
                }
                // 特殊牙位，厚度特殊处理
                CadMaterialEntity materialEntity = getOrDefaultMaterialEntity(unit.getMaterialName(), materialEntityMap);
                // With a design parameter, the minimum thickness comes from the shoulder entity:
                // the front-tooth value when DataUtils.judgeTooth returns true for the tooth, the
                // back-tooth value otherwise. Without one, the CAD material keeps 0.4. Two teeth
                // with the same material can therefore get different thicknesses, since each holds
                // its own copy.
                if (req.getDesignParamId() != null) {
                    if (DataUtils.judgeTooth(unit.getTooth())) {
                        material.setMinThickness(shoulderEntity.getFrontTooth());
                        materialEntity.setMinThickness(shoulderEntity.getFrontTooth());
                    } else {
                        material.setMinThickness(shoulderEntity.getBackTooth());
                        materialEntity.setMinThickness(shoulderEntity.getBackTooth());
                    }
                }

                CadEquipmentEntity equipment = getDefaultCadEquipment();
                // Style templates for this material, keyed by style type; each branch below reads
                // one template's JSON by its StyleEnum code.
                List<Style> sysStyles = styleMap.get(material.getId());
                Map<Integer, Style> sysStylesMap = sysStyles.stream().collect(Collectors.toMap(Style::getStyleType, t -> t));
                // The plant unit on the same tooth, if any, links implant info to this unit's
                // entity. fileNumberToothNum needs a single integer tooth, so among repair units
                // only the bridge branch above accepts a multi-tooth value.
                StyleUnit plant = toothPlantMap.get(unit.getTooth());
                String fileNumberToothNum = String.valueOf(IdentityTrans.FDIToFileNumber(Integer.parseInt(unit.getTooth())));
                String filename = localFileService.generateCadFilename(orderNum, unit.getTooth(),
                        toothType.toString(), unit.getMaterialName());
                // Inner crown (coping). When an implant sits on the tooth, its file name uses the
                // plant's style type instead of the coping's. For a screw-retained implant, the
                // entity's design unit uuid becomes the plant unit's id rather than the coping's.
                if (toothType == ToothEnum.TOOTH_INNER_CROWN_TYPE.code) {
                    String data = sysStylesMap.get(StyleEnum.TOOTH_INNER_CROWN_TYPE.getCode()).getStyleDataJson();
                    CopingStyleEntity config = designParamService.getCopingStyle(designParam, data);
                    CopingEntity copingEntity = new CopingEntity();
                    copingEntity.setCopingStyleEntity(config);
                    copingEntity.setCadMaterial(materialEntity);
                    copingEntity.setEquipment(equipment);
                    copingEntity.setDesginUnitUuid(unit.getId());
                    if (plant != null) {
                        String implantFilename = localFileService.generateCadFilename(orderNum, unit.getTooth(),
                                plant.getStyleType().toString(), unit.getMaterialName());
                        copingEntity.setImplantInfo(getImplantInfo(plant, implantFilename));
                        if (plant.getStyleType().intValue() == ToothEnum.TOOTH_SCREW_RETAINED_TYPE.code) {
                            copingEntity.setDesginUnitUuid(plant.getId());
                        }
                    }
                    copingEntity.setTooth(fileNumberToothNum);
                    copingEntity.setShoulder(shoulderEntity);
                    copingEntity.setFilename(filename);
                    copingEntity.setInsertDirection(ObjectUtils.isEmpty(unit.getDirection()) ? null : unit.getDirection());
                    copingEntityList.add(copingEntity);
                } else if (toothType == ToothEnum.TOOTH_CROWN_BACK_CUT_TYPE.code || toothType == ToothEnum.TOOTH_WAX_CROWN_BACK_CUT_TYPE.code) {
                    String data = sysStylesMap.get(StyleEnum.TOOTH_CROWN_BACK_CUT_TYPE.getCode()).getStyleDataJson();
                    ReduceCopingEntity reduceCopingEntity = new ReduceCopingEntity();
                    reduceCopingEntity.setCadMaterial(materialEntity);
                    reduceCopingEntity.setEquipment(equipment);
                    reduceCopingEntity.setReduceCopingStyle(designParamService.getReduceCopingStyle(designParam, data));
                    reduceCopingEntity.setDesginUnitUuid(unit.getId());
                    if (plant != null) {
                        String implantFilename = localFileService.generateCadFilename(orderNum, unit.getTooth(),
                                plant.getStyleType().toString(), unit.getMaterialName());
                        reduceCopingEntity.setImplantInfo(getImplantInfo(plant, implantFilename));
                        if (plant.getStyleType().intValue() == ToothEnum.TOOTH_SCREW_RETAINED_TYPE.code) {
                            reduceCopingEntity.setDesginUnitUuid(plant.getId());
                        }
                    }
                    reduceCopingEntity.setTooth(fileNumberToothNum);
                    reduceCopingEntity.setShoulder(shoulderEntity);
                    reduceCopingEntity.setFilename(filename);
                    reduceCopingEntity.setInsertDirection(ObjectUtils.isEmpty(unit.getDirection()) ? null : unit.getDirection());
                    if (toothType == ToothEnum.TOOTH_CROWN_BACK_CUT_TYPE.code) {
                        reduceCopingEntityList.add(reduceCopingEntity);
                    }
                    if (toothType == ToothEnum.TOOTH_WAX_CROWN_BACK_CUT_TYPE.code) {
                        waxReduceCopingList.add(reduceCopingEntity);

                    }
                } else if (toothType == ToothEnum.TOOTH_CROWN_BACK_CUT_BRIDGE_TYPE.code) {
                    String data = sysStylesMap.get(StyleEnum.TOOTH_CROWN_BACK_CUT_TYPE.getCode()).getStyleDataJson();
                    ReduceCopingStyleEntity reduceCoping = designParamService.getReduceCopingStyle(designParam, data);
                    ReduceCopingEntity reduceCopingEntity = new ReduceCopingEntity();
                    reduceCopingEntity.setCadMaterial(materialEntity);
                    reduceCopingEntity.setEquipment(equipment);
                    reduceCopingEntity.setReduceCopingStyle(reduceCoping);
                    reduceCopingEntity.setDesginUnitUuid(unit.getId());
                    reduceCopingEntity.setTooth(fileNumberToothNum);
                    reduceCopingEntity.setShoulder(shoulderEntity);
                    reduceCopingEntity.setFilename(filename);
                    reduceCopingEntity.setInsertDirection(ObjectUtils.isEmpty(unit.getDirection()) ? null : unit.getDirection());
                    reduceCopingBridgeList.add(reduceCopingEntity);
                } else if (toothType == ToothEnum.TOOTH_FULL_CROWN_TYPE.code || toothType == ToothEnum.TOOTH_WAX_FULL_CROWN_TYPE.code||toothType==ToothEnum.POST_CORE.code) {
                    String data = sysStylesMap.get(StyleEnum.TOOTH_FULL_CROWN_TYPE.getCode()).getStyleDataJson();
                    CrownStyleEntity crown = designParamService.getCrownStyle(designParam, data);
                    CrownEntity crownEntity = new CrownEntity();
                    crownEntity.setCadMaterial(materialEntity);
                    crownEntity.setEquipment(equipment);
                    crownEntity.setCrownStyleEntity(crown);
                    crownEntity.setDesginUnitUuid(unit.getId());
                    if (plant != null) {
                        String implantFilename = localFileService.generateCadFilename(orderNum, unit.getTooth(),
                                plant.getStyleType().toString(), unit.getMaterialName());
                        crownEntity.setImplantInfo(getImplantInfo(plant, implantFilename));
                        if (plant.getStyleType().intValue() == ToothEnum.TOOTH_SCREW_RETAINED_TYPE.code) {
                            crownEntity.setDesginUnitUuid(plant.getId());
                        }
                    }
                    crownEntity.setTooth(fileNumberToothNum);
                    crownEntity.setShoulder(shoulderEntity);
                    crownEntity.setFilename(filename);
                    crownEntity.setInsertDirection(ObjectUtils.isEmpty(unit.getDirection()) ? null : unit.getDirection());
                    if (toothType == ToothEnum.TOOTH_FULL_CROWN_TYPE.code||toothType==ToothEnum.POST_CORE.code) {
                        crownEntityList.add(crownEntity);
                    } else {
                        waxCrownList.add(crownEntity);
                    }
                } else if (toothType == ToothEnum.TOOTH_INLAY_TYPE.code) {
                    String data = sysStylesMap.get(StyleEnum.TOOTH_INLAY_TYPE.getCode()).getStyleDataJson();
                    InlayStyleEntity inlay = designParamService.getInlay(designParam, data);
                    InlayEntity inlayEntity = new InlayEntity(materialEntity, equipment, inlay,
                            unit.getId(), fileNumberToothNum, shoulderEntity, filename);
                    inlayEntity.setInsertDirection(ObjectUtils.isEmpty(unit.getDirection()) ? null : unit.getDirection());
                    inlayEntityList.add(inlayEntity);
                } else if (toothType == ToothEnum.TOOTH_HIGH_INLAY_TYPE.code) {
                    String data = sysStylesMap.get(StyleEnum.TOOTH_INLAY_TYPE.getCode()).getStyleDataJson();
                    InlayStyleEntity inlay = designParamService.getInlay(designParam, data);
                    InlayEntity inlayEntity = new InlayEntity(materialEntity, equipment, inlay,
                            unit.getId(), fileNumberToothNum, shoulderEntity, filename);
                    inlayEntity.setInsertDirection(ObjectUtils.isEmpty(unit.getDirection()) ? null : unit.getDirection());
                    onlayList.add(inlayEntity);
                } else if (toothType == ToothEnum.TOOTH_VENEER_TYPE.code) {
                    String data = sysStylesMap.get(StyleEnum.TOOTH_INLAY_TYPE.getCode()).getStyleDataJson();
                    InlayStyleEntity inlay = designParamService.getInlay(designParam, data);
                    InlayEntity inlayEntity = new InlayEntity(materialEntity, equipment, inlay,
                            unit.getId(), fileNumberToothNum, shoulderEntity, filename);
                    inlayEntity.setInsertDirection(ObjectUtils.isEmpty(unit.getDirection()) ? null : unit.getDirection());
                    veneerList.add(inlayEntity);
                } else if (toothType == ToothEnum.TOOTH_INNER_CROWN_BRIDGE_TYPE.code) {
                    CADBaseEntity cadBaseEntity = new CADBaseEntity(materialEntity, equipment,
                            unit.getId(), filename, fileNumberToothNum, shoulderEntity);
                    cadBaseEntity.setInsertDirection(ObjectUtils.isEmpty(unit.getDirection()) ? null : unit.getDirection());
                    copingBridgeList.add(cadBaseEntity);
                } else if (toothType == ToothEnum.TOOTH_FULL_CROWN_BRIDGE_TYPE.code) {
                    CADBaseEntity cadBaseEntity = new CADBaseEntity(materialEntity, equipment,
                            unit.getId(), filename, fileNumberToothNum, shoulderEntity);
                    cadBaseEntity.setInsertDirection(ObjectUtils.isEmpty(unit.getDirection()) ? null : unit.getDirection());
                    crownBridgeList.add(cadBaseEntity);
                } else if (toothType == ToothEnum.TOOTH_WAX_BRIDGE_TYPE.code) {
                    CADBaseEntity cadBaseEntity = new CADBaseEntity(materialEntity, equipment,
                            unit.getId(), filename, fileNumberToothNum, shoulderEntity);
                    cadBaseEntity.setInsertDirection(ObjectUtils.isEmpty(unit.getDirection()) ? null : unit.getDirection());
                    waxBridgeList.add(cadBaseEntity);
                }
            }
        }
    }

    /**
     * The default is rebuilt from materialMapper.getFirst() on every call, so each fallback is a
     * new object. A matched material is also rebuilt on every call, so no two units share one
     * CadMaterialEntity.
     */
    private CadMaterialEntity getOrDefaultMaterialEntity(String materialName, Map<Integer, CadMaterialEntity> map) {
        // The first material is read and converted on every call, even when the named material is
        // found and this default is discarded.
        Material first = materialMapper.getFirst();
        CadMaterialEntity defaultMaterialEntity = buildCadMaterialEntity(first);
        defaultMaterialEntity.setMinThickness(new BigDecimal("0.4"));
        if (materialName == null) {
            return defaultMaterialEntity;
        }
        Material material = materialMapper.selectByName(materialName);
        if (material == null) {
            return defaultMaterialEntity;
        }
        // The map acts only as a membership check. A material that is found by name but is absent
        // from the map, such as a name that is not among this order's units, still gets the
        // default.
        CadMaterialEntity materialEntity = map.get(material.getId());
        if (materialEntity == null) {
            return defaultMaterialEntity;
        }
        // Each lookup returns its own copy with minThickness 0.4, so a per-tooth value a caller
        // sets applies to that unit only.
        CadMaterialEntity unitMaterialEntity = buildCadMaterialEntity(material);
        unitMaterialEntity.setMinThickness(new BigDecimal("0.4"));
        return unitMaterialEntity;
    }

    /**
     * Every unit gets the same fixed milling settings.
     */
    private CadEquipmentEntity getDefaultCadEquipment() {
        CadEquipmentEntity equipment = new CadEquipmentEntity();
        equipment.setId(1L);
        equipment.setName("UPMillP5");
        equipment.setMilling(0);
        equipment.setDrillType(1);
        equipment.setDrillRadius(new BigDecimal("0.45"));
        return equipment;
    }

    /**
     * Builds implant info from a plant unit. The implant type is derived from its style type, the
     * implant uuid is its id, and the library is filled from brand and model rows looked up by
     * name. A null brand or model name leaves those library fields unset. A name that is set must
     * match a row, since the lookup result is read without a null check.
     */
    private ImplantInfo getImplantInfo(StyleUnit unit, String implantFilename) {
        ImplantInfo implantInfo = new ImplantInfo();
        implantInfo.setImplantType(ParamConversionUtil.getImplantType(unit.getStyleType()));
        implantInfo.setImplantUnitUuid(String.valueOf(unit.getId()));
        implantInfo.setFilename(implantFilename);
        ImplantLibrary implantLibrary = new ImplantLibrary();
        if (unit.getPlantBrandName() != null) {
            ProductPlantBrand productPlantBrand = productPlantBrandMapper.selectByName(unit.getPlantBrandName());
            implantLibrary.setFactory(productPlantBrand.getBrandName());
            implantLibrary.setInfoSignature(productPlantBrand.getBrandAutograph());
        }
        if (unit.getPlantModelName() != null) {
            ProductPlantModel productPlantModel = productPlantModelMapper.selectByName(unit.getPlantModelName());
            implantLibrary.setType(productPlantModel.getModeName());
        }
        implantInfo.setImplantLibrary(implantLibrary);
        return implantInfo;
    }

    /**
     * Distinct material names of all units, repair and plant alike, go into one batch query.
     * Duplicates collapse in the Set, and a name with no row yields no map entry, which
     * getOrDefaultMaterialEntity then treats as unmatched.
     */
    private Map<Integer, CadMaterialEntity> getMaterialEntityMap(List<StyleUnit> list) {
        Map<Integer, CadMaterialEntity> materialEntityMap = new HashMap<>();
        Set<String> materialNames = list.stream().map(StyleUnit::getMaterialName).collect(Collectors.toSet());
        List<Material> materialList = materialMapper.selectBatchNames(materialNames);
        for (Material material : materialList) {
            materialEntityMap.put(material.getId(), this.buildCadMaterialEntity(material));
        }
        return materialEntityMap;
    }

    /**
     * Copies the row field by field; the stored minThickness copied here is replaced with 0.4 in
     * every entity getOrDefaultMaterialEntity returns.
     */
    private CadMaterialEntity buildCadMaterialEntity(Material material) {
        CadMaterialEntity cadMaterialEntity = new CadMaterialEntity();
        cadMaterialEntity.setId(material.getId());
        cadMaterialEntity.setDrop(material.getDrop());
        cadMaterialEntity.setMaterialName(material.getMaterialName());
        cadMaterialEntity.setMinConnectorArea(material.getMinConnectorarea());
        cadMaterialEntity.setMinConnectorStrength(material.getMinConnectorstrength());
        cadMaterialEntity.setMinThickness(material.getMinThickness());
        return cadMaterialEntity;
    }
}
