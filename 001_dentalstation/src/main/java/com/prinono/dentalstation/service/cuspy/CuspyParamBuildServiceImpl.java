/*
 * Converts data in both directions for Cuspy orders. buildCuspyOrderSend assembles the outgoing
 * payload from the stored order, the current Up3d user and the order's style units, using four
 * private builders: base info, teeth, scan file and CAD parameters. parseCuspyTooth turns a
 * received tooth into a CuspyStyleUnit, and buildTeeth maps the same fields back out.
 * parseCuspyModel derives a new OrderModel from the parent order, the received tooth and model,
 * and the material.
 */
package com.prinono.dentalstation.service.cuspy;

import com.prinono.dentalstation.entity.dto.MaterialDto;
import com.prinono.dentalstation.entity.dto.cuspy.CuspyCadParamDetailSendDto;
import com.prinono.dentalstation.entity.dto.cuspy.CuspyCadParamSendDto;
import com.prinono.dentalstation.entity.dto.cuspy.CuspyFileDto;
import com.prinono.dentalstation.entity.dto.cuspy.CuspyModelReceiveDto;
import com.prinono.dentalstation.entity.dto.cuspy.CuspyOrderBaseSendDto;
import com.prinono.dentalstation.entity.dto.cuspy.CuspyOrderSendDto;
import com.prinono.dentalstation.entity.dto.cuspy.CuspyToothReceiveDto;
import com.prinono.dentalstation.entity.dto.cuspy.CuspyToothSendDto;
import com.prinono.dentalstation.entity.entity.mongo.DesignParam;
import com.prinono.dentalstation.entity.entity.mongo.Order;
import com.prinono.dentalstation.entity.entity.mongo.OrderModel;
import com.prinono.dentalstation.entity.entity.mongo.cuspy.CuspyOrder;
import com.prinono.dentalstation.entity.entity.mongo.cuspy.CuspyStyleUnit;
import com.prinono.dentalstation.entity.entity.mongo.up3d.Up3dUser;
import com.prinono.dentalstation.entity.enums.ModelTypeEnum;
import com.prinono.dentalstation.service.CuspyOrderService;
import com.prinono.dentalstation.service.CuspyParamBuildService;
import com.prinono.dentalstation.service.CuspyStyleUnitService;
import com.prinono.dentalstation.service.Up3dService;
import com.prinono.dentalstation.util.BeanCopierUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class CuspyParamBuildServiceImpl implements CuspyParamBuildService {

    @Autowired
    private CuspyOrderService cuspyOrderService;
    @Autowired
    private Up3dService up3dService;
    @Autowired
    private CuspyStyleUnitService cuspyStyleUnitService;

    @Override
    public CuspyOrderSendDto buildCuspyOrderSend(String cuspyOrderId) {
        CuspyOrder cuspyOrder = cuspyOrderService.getById(cuspyOrderId);
        Up3dUser up3dUser = up3dService.getUp3dUser();
        // Style units are fetched with the extra argument 1; the resulting list is mapped
        // one-to-one into the teeth of the payload.
        List<CuspyStyleUnit> styleUnitList = cuspyStyleUnitService.getByCuspyOrderId(cuspyOrderId, 1);

        CuspyOrderSendDto send = new CuspyOrderSendDto();
        send.setLinkOrderBaseDto(buildBase(cuspyOrder, up3dUser));
        send.setTeeth(buildTeeth(styleUnitList));
        send.setScanFiles(buildScanFile(cuspyOrder));
        send.setLinkOrderCadParamDto(buildCadParam(cuspyOrder.getDesignParam()));
        return send;
    }

    @Override
    public CuspyStyleUnit parseCuspyTooth(CuspyToothReceiveDto tooth, MaterialDto material) {
        CuspyStyleUnit unit = new CuspyStyleUnit();
        unit.setTooth(tooth.getTooth());
        unit.setStyleType(tooth.getStyleTypeId());
        unit.setRepairType(tooth.getRepairType());
        unit.setColorName(tooth.getColorName());
        unit.setMaterialName(tooth.getMaterialTypeName());
        if (material != null) {
            unit.setEnlargeScale(material.getEnlargeScale());
            unit.setUserMaterialName(material.getUserMaterialName());
        } else {
            // 如果没有对应的材料，就设置成默认的系数
            unit.setEnlargeScale("Zirconia".equals(tooth.getMaterialTypeName()) ? "1.2500" : "1.0000");
            unit.setUserMaterialName(tooth.getFinishMaterialName());
        }
        unit.setPlantBrandName(tooth.getBrandName());
        unit.setPlantModelName(tooth.getBrandModelName());
        unit.setBelongType(2);
        return unit;
    }

    @Override
    public OrderModel parseCuspyModel(Order order, CuspyToothReceiveDto toothReceive, CuspyModelReceiveDto modelReceive, CuspyStyleUnit unit, MaterialDto material, long version) {
        OrderModel model = BeanCopierUtil.copy(order, OrderModel.class);
        // The order's fields are copied in, but the copied id is cleared so the model is stored as
        // a new record. orderId keeps the link back to the order.
        model.setId(null);
        model.setRedoModel(0);
        model.setOrderId(order.getId());

        model.setStyleType(toothReceive.getStyleTypeId());
        model.setTooth(toothReceive.getTooth());

        model.setCadModelHeight(modelReceive.getCadModelHeight() == null ? new BigDecimal("0") : modelReceive.getCadModelHeight());
        model.setEnlargeScale(material.getEnlargeScale());
        // The recommended height is the CAD height times the scale. For example, a height of 10
        // with a scale of "1.2500" gives 12.5000. A missing CAD height becomes 0, so the
        // recommendation is then 0.
        model.setRecommendHeight(model.getCadModelHeight().multiply(new BigDecimal(material.getEnlargeScale())));
        model.setMaterialName(material.getMaterialName());
        model.setUserMaterialId(material.getUserMaterialId());
        model.setUserMaterialName(material.getUserMaterialName());
        model.setColorName(toothReceive.getColorName());

        model.setName(modelReceive.getName());
        model.setSize(modelReceive.getSize());
        model.setType(ModelTypeEnum.CAD_MODEL.code);
        model.setCamStatus(0);
        model.setCncStatus(0);
        model.setCuspyModel(Boolean.TRUE);
        // The caller's version serves as both the batch and the creation time.
        model.setBatch(version);
        model.setGmtCreate(model.getBatch());
        return model;
    }

    /**
     * Returns null when there is no design parameter. Otherwise the same fields are copied both
     * into the top-level DTO and into the single detail entry.
     */
    private CuspyCadParamSendDto buildCadParam(DesignParam designParam) {
        if (designParam == null) {
            return null;
        }
        CuspyCadParamSendDto cadParam = BeanCopierUtil.copy(designParam, CuspyCadParamSendDto.class);
        CuspyCadParamDetailSendDto detail = BeanCopierUtil.copy(designParam, CuspyCadParamDetailSendDto.class);

        // cadType为1时补充默认的偏移参数
        if (designParam.getCadType() == 1) {
            if (detail.getExtendOffset() == null) {
                detail.setExtendOffset(new BigDecimal("0.15"));
            }
            if (detail.getMarginOffsetAngle() == null) {
                detail.setMarginOffsetAngle(new BigDecimal("60"));
            }
        }
        cadParam.setExpatriateCadParamDetailReqs(Collections.singletonList(detail));
        cadParam.setDesignSoftware(designParam.getCadType());
        return cadParam;
    }

    private CuspyFileDto buildScanFile(CuspyOrder cuspyOrder) {
        CuspyFileDto scanFile = new CuspyFileDto();
        scanFile.setUrl(cuspyOrder.getScanFileOss());
        scanFile.setName(cuspyOrder.getScanFileName());
        // The extension is always ".zip", whatever the stored file name is. The size is sent as
        // text, or as null when unknown.
        scanFile.setExtend(".zip");
        scanFile.setSize(cuspyOrder.getScanFileSize() != null ? String.valueOf(cuspyOrder.getScanFileSize()) : null);
        return scanFile;
    }

    /**
     * The reverse of parseCuspyTooth, except that the finish material name comes from
     * getUserMaterialNameTrans rather than from the raw user material name. An empty unit list
     * gives an empty teeth list.
     */
    private List<CuspyToothSendDto> buildTeeth(List<CuspyStyleUnit> styleUnitList) {
        List<CuspyToothSendDto> teeth = new ArrayList<>();
        for (CuspyStyleUnit cuspyStyleUnit : styleUnitList) {
            CuspyToothSendDto tooth = new CuspyToothSendDto();
            tooth.setTooth(cuspyStyleUnit.getTooth());
            tooth.setStyleTypeId(cuspyStyleUnit.getStyleType());
            tooth.setRepairType(cuspyStyleUnit.getRepairType());
            tooth.setColorName(cuspyStyleUnit.getColorName());

            tooth.setMaterialTypeName(cuspyStyleUnit.getMaterialName());
            tooth.setFinishMaterialName(cuspyStyleUnit.getUserMaterialNameTrans());

            tooth.setBrandName(cuspyStyleUnit.getPlantBrandName());
            tooth.setBrandModelName(cuspyStyleUnit.getPlantModelName());
            teeth.add(tooth);
        }
        return teeth;
    }

    private CuspyOrderBaseSendDto buildBase(CuspyOrder cuspyOrder, Up3dUser up3dUser) {
        CuspyOrderBaseSendDto base = new CuspyOrderBaseSendDto();
        // 推送接收用户信息
        base.setEmail(up3dUser.getEmail());
        base.setSourceOrderNum(cuspyOrder.getOrderNum());
        base.setLabTradeinfoNum(cuspyOrder.getLabOrderNum());
        base.setTechType(0);
        // A missing CAD type is sent as 0.
        base.setCadType(cuspyOrder.getCadType() == null ? 0 : cuspyOrder.getCadType());

        // The flag is inverted: when a project file is needed, isTempFile is 0. When it is not
        // needed or the flag is unset, isTempFile is 1.
        base.setIsTempFile(Boolean.TRUE.equals(cuspyOrder.getNeedProjectFile()) ? 0 : 1);
        base.setTurnaroundTime(cuspyOrder.getDeliverHours());
        base.setDeliveryTime(cuspyOrder.getDeliverTime());

        // urlList转fileList
        if (!CollectionUtils.isEmpty(cuspyOrder.getOrderPictureOssList())) {
            List<CuspyFileDto> pics = cuspyOrder.getOrderPictureOssList().stream().map(url -> {
                CuspyFileDto file = new CuspyFileDto();
                file.setUrl(url);
                return file;
            }).collect(Collectors.toList());
            base.setHighPhotoPics(pics);
        }
        base.setClientMemo(cuspyOrder.getOrderMemo());
        return base;
    }
}
