/*
 * Converts dental blank descriptions between three forms: a JSON configuration string, a typed
 * shape object (round cake or retention ring, porcelain cube, square, bar stock) and the flat
 * SysEmbryopiece record returned to callers. Order and jig entries are copied into an
 * EmbryopieceDto, given batch, lot and specification alias from the Blank, then run through
 * getEmbryopiece, which parses configJson, builds the summary name and lets the shape produce the
 * base record that the DTO fields are copied onto. The *Extracted methods start from a fixed JSON
 * template per shape and clone it once per user material specification, overwriting dimensions,
 * scale and identifiers. The get*Json builders and getConfigJsonByBlank go the other way, filling
 * a new shape object and serializing it.
 */
package com.prinono.dentalstation.service.impl;

import com.alibaba.fastjson.JSON;
import com.prinono.dentalstation.dao.EmbryopieceMapper;
import com.prinono.dentalstation.entity.dto.ColorDto;
import com.prinono.dentalstation.entity.dto.blank.ColorschemeSummary;
import com.prinono.dentalstation.entity.dto.blank.Embryopiece;
import com.prinono.dentalstation.entity.dto.blank.EmbryopieceDto;
import com.prinono.dentalstation.entity.entity.mongo.Blank;
import com.prinono.dentalstation.entity.entity.mongo.Color;
import com.prinono.dentalstation.entity.entity.mongo.OrderCam;
import com.prinono.dentalstation.entity.entity.mongo.OrderCamJig;
import com.prinono.dentalstation.entity.entity.mongo.UserMaterial;
import com.prinono.dentalstation.entity.entity.mongo.UserMaterialSpecification;
import com.prinono.dentalstation.entity.entity.sys.SysEmbryopiece;
import com.prinono.dentalstation.entity.enums.EmbryopieceEnum;
import com.prinono.dentalstation.entity.request.AddCamSysEmbryopieceReq;
import com.prinono.dentalstation.entity.response.StrategyMachineShapeMaterialResp;
import com.prinono.dentalstation.service.EmbryopieceService;
import com.prinono.dentalstation.service.UserMaterialService;
import com.prinono.dentalstation.service.UserMaterialSpecificationService;
import com.prinono.dentalstation.util.BeanCopierUtil;
import com.prinono.dentalstation.util.BlankUtil;
import com.prinono.dentalstation.util.DataUtils;
import com.prinono.dentalstation.util.DateUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring singleton with no mutable fields of its own; everything it reads or changes arrives
 * through arguments or the three injected collaborators.
 */
@Service
public class EmbryopieceServiceImpl implements EmbryopieceService {
    /**
     * Source of the stored records that camCloud converts in bulk.
     */
    @Autowired
    private EmbryopieceMapper embryopieceMapper;
    /**
     * Looked up in getSysEmbryopiece to read the material's hasSteps flag.
     */
    @Autowired
    private UserMaterialService userMaterialService;
    /**
     * Looked up by getAlias to resolve a specification id into its display alias.
     */
    @Autowired
    private UserMaterialSpecificationService userMaterialSpecificationService;

    /**
     * 配置项 转实体
     */
    @Override
    public void configJsonToEmbryopiece(EmbryopieceDto e, Boolean hasSteps) {
        // ROUND_CAKES and RETENTION_RING share the RoundCake shape. A type matching none of the
        // four branches leaves the DTO's embryopiece untouched, and later steps such as
        // generateCadLink and toCloudResp dereference it.
        if (e.getType() == EmbryopieceEnum.ROUND_CAKES.getCode() || e.getType() == EmbryopieceEnum.RETENTION_RING.getCode()) {
            Embryopiece.RoundCake roundCake = JSON.parseObject(e.getConfigJson(), Embryopiece.RoundCake.class);
            e.setEmbryopiece(roundCake);
        } else if (e.getType()==EmbryopieceEnum.PORCELAIN_CUBE.getCode()) {
            Embryopiece.PorcelainCube porcelainCube = JSON.parseObject(e.getConfigJson(), Embryopiece.PorcelainCube.class);
            e.setEmbryopiece(porcelainCube);
        } else if (e.getType()==EmbryopieceEnum.SQUARE.getCode()) {
            Embryopiece.Square square = JSON.parseObject(e.getConfigJson(), Embryopiece.Square.class);
            e.setEmbryopiece(square);
        } else if (e.getType()==EmbryopieceEnum.BAR_STOCK.getCode()) {
            Embryopiece.BarStock barStock = JSON.parseObject(e.getConfigJson(), Embryopiece.BarStock.class);
            e.setEmbryopiece(barStock);
        }

        // The raw string is cleared once parsed so the DTO carries only the typed object; the
        // ForCam methods that need a configJson set one again after calling this.
        e.setConfigJson(null);
    }

    /**
     * 生成摘要名称
     */
    @Override
    public void generateCadLink(EmbryopieceDto resp) {
        // Needs configJsonToEmbryopiece to have run first, since the summary text comes from the
        // parsed shape's toSummary.
        resp.setSummaryName(resp.getEmbryopiece().toSummary());
    }

    /**
     * Same parse-then-clear pattern as configJsonToEmbryopiece, applied to the colour scheme: the
     * JSON is turned into a ColorschemeSummary and the string field is nulled.
     */
    @Override
    public void colorschemeJsonToColorschemeSummary(EmbryopieceDto resp, String colorschemeJson) {
        resp.setColorschemeSummary(JSON.parseObject(colorschemeJson, ColorschemeSummary.class));
        resp.setColorschemeJson(null);
    }

    /**
     * 获取胚料
     */
    @Override
    public SysEmbryopiece getSysEmbryopiece(OrderCam orderCam, Blank blank) {
        // BeanCopierUtil fills the DTO from orderCam's properties; the lines below then override
        // or add the fields that must come from the blank or be renamed.
        EmbryopieceDto embryopieceDto = BeanCopierUtil.copy(orderCam, EmbryopieceDto.class);
        // The order's material name goes through camMaterialName, so "SoftMetals" becomes
        // "Sintering-Metal" and "CompositeResin" becomes "CompositedPMMA"; any other name passes
        // unchanged.
        embryopieceDto.setSysMaterialName(camMaterialName(orderCam.getMaterialName()));
        embryopieceDto.setBatch(blank.getBatch());
        embryopieceDto.setLotNumber(blank.getLotNumber());
        embryopieceDto.setBrand(orderCam.getBrand());
        embryopieceDto.setCategory(orderCam.getCategory());
        embryopieceDto.setPrintOffsetExpand(orderCam.getPrintOffsetExpand());
        // Only a non-null blank specification id is written; otherwise the DTO keeps whatever the
        // bean copy put there, and getAlias later returns null if that is null too.
        if (Objects.nonNull(blank.getUserMaterialSpecificationId())) {
            embryopieceDto.setUserMaterialSpecificationId(blank.getUserMaterialSpecificationId());
        }
        // The material is dereferenced directly, so an unknown userMaterialId throws here rather
        // than yielding a record.
        UserMaterial userMaterial = userMaterialService.getById(orderCam.getUserMaterialId());
        return getEmbryopiece(embryopieceDto, orderCam.getColor(), userMaterial.getHasSteps());
    }

    /**
     * Jig counterpart of getSysEmbryopiece: same enrichment from the blank, but with no
     * printOffsetExpand, no user material lookup and a null hasSteps.
     */
    @Override
    public SysEmbryopiece getSysEmbryopieceByJig(OrderCamJig orderCamJig, Blank blank) {
        EmbryopieceDto embryopieceDto = BeanCopierUtil.copy(orderCamJig, EmbryopieceDto.class);
        embryopieceDto.setSysMaterialName(camMaterialName(orderCamJig.getSysMaterialName()));
        embryopieceDto.setBatch(blank.getBatch());
        embryopieceDto.setLotNumber(blank.getLotNumber());
        embryopieceDto.setBrand(orderCamJig.getBrand());
        embryopieceDto.setCategory(orderCamJig.getCategory());
        if (Objects.nonNull(blank.getUserMaterialSpecificationId())) {
            embryopieceDto.setUserMaterialSpecificationId(blank.getUserMaterialSpecificationId());
        }

        return getEmbryopiece(embryopieceDto, orderCamJig.getColor(), null);
    }

    /**
     * Shared finishing step. The alias is resolved first, then configJson is parsed into the
     * shape, colour and alias are set, and the summary is built from the shape; only after all
     * that is the DTO copied onto the shape's cloud record.
     */
    private SysEmbryopiece getEmbryopiece(EmbryopieceDto embryopieceDto, ColorDto color, Boolean hasSteps) {
        String alias = getAlias(embryopieceDto.getUserMaterialSpecificationId());
        configJsonToEmbryopiece(embryopieceDto, hasSteps);
        embryopieceDto.setColor(color);
        embryopieceDto.setAlias(alias);
        generateCadLink(embryopieceDto);
        // toCloudResp supplies the shape-specific base record; the copy on the next line then
        // overwrites its properties with the DTO's same-named values.
        SysEmbryopiece sysEmbryopiece = embryopieceDto.getEmbryopiece().toCloudResp();
        return BeanCopierUtil.copy(embryopieceDto, sysEmbryopiece);
    }

    /**
     * Returns null both for a null id and for an id with no stored specification, so callers never
     * need to check either case separately.
     */
    private String getAlias(String userMaterialSpecificationId) {
        if (Objects.isNull(userMaterialSpecificationId)) return null;
        UserMaterialSpecification userMaterialSpecification = userMaterialSpecificationService.getById(userMaterialSpecificationId);
        if (Objects.isNull(userMaterialSpecification)) return null;
        return userMaterialSpecification.getAlias();
    }

    /**
     * 获取全部系统胚料并转换
     */
    @Override
    public List<SysEmbryopiece> camCloud() {
        // Each stored record is converted independently, with no colour and hasSteps TRUE, and the
        // results keep the mapper's order.
        List<SysEmbryopiece> all = embryopieceMapper.getAll();
        List<SysEmbryopiece> sysEmbryopieces = new ArrayList<>();//返回的内容
        for (SysEmbryopiece sysEmbryopiece : all) {
            EmbryopieceDto embryopieceDto = BeanCopierUtil.copy(sysEmbryopiece, EmbryopieceDto.class);
            String enlargeScale = "1";
            if (sysEmbryopiece.getSysMaterialName().equals("Zirconia")) {//氧化锆放大倍率为1.25
                enlargeScale = "1.25";
            }
            SysEmbryopiece embryopiece = getEmbryopiece(embryopieceDto, null, Boolean.TRUE);
            sysEmbryopieces.add(embryopiece);
        }
        return sysEmbryopieces;
    }

    /**
     * 圆型规则提取
     */
    @Override
    public void roundCakeExtracted(List<SysEmbryopiece> list, UserMaterial userMaterial, List<UserMaterialSpecification> specificationList) {
        // Round template: diameter 98 mm, thickness 30 mm, enlargeScale 1.30, hasSteps true and
        // colour scheme A1. Only its structure and defaults survive, since the loop overwrites
        // dimensions, scale, material, type and ids and clears the colour scheme.
        SysEmbryopiece sysEmbryopiece = JSON.parseObject("{\"specification\":\"D98mm-H30mm\",\"type\":1,\"provideCompanyName\":\"up3d\",\"height\":\"30.00\",\"diam\":\"98.000000\",\"sysMaterialName\":\"Zirconia\",\"configJson\":\"{\\\"diameter\\\":{\\\"key\\\":\\\"diameter\\\",\\\"unit\\\":\\\"mm\\\",\\\"value\\\":98},\\\"enlargeScale\\\":{\\\"key\\\":\\\"enlargeScale\\\",\\\"unit\\\":\\\"mm\\\",\\\"value\\\":1.30},\\\"hasSteps\\\":{\\\"key\\\":\\\"hasSteps\\\",\\\"unit\\\":\\\"Boolean\\\",\\\"value\\\":true},\\\"thick\\\":30,\\\"thickness\\\":{\\\"key\\\":\\\"thickness\\\",\\\"unit\\\":\\\"mm\\\",\\\"value\\\":30}}\",\"colorName\":\"A1\",\"colorschemeJson\":\"{\\\"items\\\":[{\\\"colorName\\\":\\\"1A223\\\",\\\"colorRgb\\\":\\\"223, 220, 202\\\",\\\"isGradualChange\\\":true,\\\"weight\\\":66},{\\\"colorName\\\":\\\"1A216\\\",\\\"colorRgb\\\":\\\"216, 213, 198\\\",\\\"isGradualChange\\\":true,\\\"weight\\\":34},{\\\"colorName\\\":\\\"1A209\\\",\\\"colorRgb\\\":\\\"209, 207, 195\\\",\\\"isGradualChange\\\":true,\\\"weight\\\":0}],\\\"name\\\":\\\"A1\\\"}\"}", SysEmbryopiece.class);
        // The template config is parsed once, outside the loop; every iteration works on its own
        // copy of it.
        Embryopiece.RoundCake roundCake = JSON.parseObject(sysEmbryopiece.getConfigJson(), Embryopiece.RoundCake.class);
        for (UserMaterialSpecification userMaterialSpecification : specificationList) {
            // Each specification starts from a new copy of the template record and config; the
            // config is serialized at the configJson step within the same iteration, so the stored
            // string captures this iteration's values.
            SysEmbryopiece sysEmbryopieceNew = BeanCopierUtil.copy(sysEmbryopiece, SysEmbryopiece.class);//胚料
            Embryopiece.RoundCake roundCakeNew = BeanCopierUtil.copy(roundCake, Embryopiece.RoundCake.class);//配置项

            roundCakeNew.getDiameter().setValue(userMaterialSpecification.getDiameter());//直径
            roundCakeNew.getThickness().setValue(userMaterialSpecification.getHeight());//厚度
            // The user material's uniform scale factor replaces the template's 1.30.
            roundCakeNew.getEnlargeScale().setValue(userMaterial.getEnlargeScale());//放大倍率

            //等比/非等比放大倍率
            this.roundCakeIsNotEnlargeScale(userMaterial, roundCakeNew);


            sysEmbryopieceNew.setDiam(userMaterialSpecification.getDiameter());
            // The summary is taken after dimensions and scale are set, so for a 95 x 20
            // specification it describes those numbers rather than the 98 x 30 template.
            sysEmbryopieceNew.setSpecification(roundCakeNew.toSummary());//摘要
            sysEmbryopieceNew.setHeight(userMaterialSpecification.getHeight());//高度
            sysEmbryopieceNew.setConfigJson(JSON.toJSONString(roundCakeNew));//配置项
            sysEmbryopieceNew.setUserMaterialSpecificationId(userMaterialSpecification.getId());//材料表的规格编码
            sysEmbryopieceNew.setSysMaterialName(userMaterial.getMaterialName());//材质名称
            sysEmbryopieceNew.setColorschemeJson(null);
            // The type comes from the user material, replacing the template's 1, so the same
            // routine can emit retention ring records as well as round cakes.
            sysEmbryopieceNew.setType(userMaterial.getShapeType());
            //设置品牌与型号
            sysEmbryopieceNew.setBrand(userMaterial.getBrand());
            sysEmbryopieceNew.setCategory(userMaterial.getCategory());
            sysEmbryopieceNew.setAlias(userMaterialSpecification.getAlias());
            // Results are appended to the caller's list; an empty specification list adds nothing
            // and leaves the list as it was.
            list.add(sysEmbryopieceNew);
        }
    }

    /**
     * 长方体规则提取
     */
    @Override
    public void porcelainCubeExtracted(List<SysEmbryopiece> list, UserMaterial userMaterial, List<UserMaterialSpecification> specificationList) {
        // Cube template: width 14, length 18, height 12, scale 1, no centre hole, material Glass.
        // Unlike the round routine, this one never sets type, diam, brand, category or alias, so
        // type 2 and diam 0 from the template stay in every result.
        SysEmbryopiece sysEmbryopiece = JSON.parseObject("{\"specification\":\"W14mm-L18mm-H12mm\",\"type\":2,\"provideCompanyName\":\"up3d\",\"height\":\"12.00\",\"diam\":\"0.000000\",\"sysMaterialName\":\"Glass\"," +
                "\"configJson\":\"{\\\"enlargeScale\\\":{\\\"key\\\":\\\"enlargeScale\\\",\\\"unit\\\":\\\"mm\\\",\\\"value\\\":1},\\\"holeDiameter\\\":{\\\"key\\\":\\\"holeDiameter\\\",\\\"unit\\\":\\\"mm\\\",\\\"value\\\":0.00},\\\"holePosition\\\":{\\\"key\\\":\\\"holePosition\\\",\\\"unit\\\":\\\"mm\\\",\\\"value\\\":0.00},\\\"isCenterHole\\\":{\\\"key\\\":\\\"isCenterHole\\\",\\\"unit\\\":\\\"Boolean\\\",\\\"value\\\":false},\\\"lngth\\\":{\\\"key\\\":\\\"length\\\",\\\"unit\\\":\\\"mm\\\",\\\"value\\\":18},\\\"thick\\\":12,\\\"thickness\\\":{\\\"key\\\":\\\"thickness\\\",\\\"unit\\\":\\\"mm\\\",\\\"value\\\":12},\\\"width\\\":{\\\"key\\\":\\\"width\\\",\\\"unit\\\":\\\"mm\\\",\\\"value\\\":14}}\",\"colorName\":\"W\",\"colorschemeJson\":\"{\\\"enlargeScale\\\":{\\\"key\\\":\\\"enlargeScale\\\",\\\"unit\\\":\\\"mm\\\",\\\"value\\\":1},\\\"holeDiameter\\\":{\\\"key\\\":\\\"holeDiameter\\\",\\\"unit\\\":\\\"mm\\\",\\\"value\\\":0.00},\\\"holePosition\\\":{\\\"key\\\":\\\"holePosition\\\",\\\"unit\\\":\\\"mm\\\",\\\"value\\\":0.00},\\\"isCenterHole\\\":{\\\"key\\\":\\\"isCenterHole\\\",\\\"unit\\\":\\\"Boolean\\\",\\\"value\\\":false},\\\"lngth\\\":{\\\"key\\\":\\\"length\\\",\\\"unit\\\":\\\"mm\\\",\\\"value\\\":18},\\\"thick\\\":12,\\\"thickness\\\":{\\\"key\\\":\\\"thickness\\\",\\\"unit\\\":\\\"mm\\\",\\\"value\\\":12},\\\"width\\\":{\\\"key\\\":\\\"width\\\",\\\"unit\\\":\\\"mm\\\",\\\"value\\\":14},\\\"hardness\\\":{\\\"key\\\":\\\"hardness\\\",\\\"unit\\\":\\\"MPa\\\",\\\"value\\\":5600}}\"}", SysEmbryopiece.class);
        Embryopiece.PorcelainCube porcelainCube = JSON.parseObject(sysEmbryopiece.getConfigJson(), Embryopiece.PorcelainCube.class);
        for (UserMaterialSpecification userMaterialSpecification : specificationList) {
            SysEmbryopiece sysEmbryopieceNew = BeanCopierUtil.copy(sysEmbryopiece, SysEmbryopiece.class);//胚料
            Embryopiece.PorcelainCube porcelainCubeNew = BeanCopierUtil.copy(porcelainCube, Embryopiece.PorcelainCube.class);//配置项

            porcelainCubeNew.getLngth().setValue(userMaterialSpecification.getLength());
            porcelainCubeNew.getWidth().setValue(userMaterialSpecification.getWidth());//宽度
            porcelainCubeNew.getThickness().setValue(userMaterialSpecification.getHeight());//厚度
            // A missing isCenterHole on the specification is stored as false, not null.
            porcelainCubeNew.getIsCenterHole().setValue(userMaterialSpecification.getIsCenterHole() != null && userMaterialSpecification.getIsCenterHole());
            porcelainCubeNew.getHoleDiameter().setValue(userMaterialSpecification.getHoleDiameter() == null ? null : userMaterialSpecification.getHoleDiameter());
            porcelainCubeNew.getHolePosition().setValue(userMaterialSpecification.getHolePosition() == null ? null : userMaterialSpecification.getHolePosition());
            // Hardness comes from the user material, not from the specification.
            porcelainCubeNew.getHardness().setValue(userMaterial.getHardness() != null ? userMaterial.getHardness() : null);

            porcelainCubeNew.getEnlargeScale().setValue(userMaterial.getEnlargeScale());//放大倍率
            //等比/非等比放大倍率
            this.porcelainCubeIsNotEnlargeScale(userMaterial, porcelainCubeNew);

            sysEmbryopieceNew.setSpecification(porcelainCubeNew.toSummary());//摘要
            sysEmbryopieceNew.setHeight(userMaterialSpecification.getHeight());//高度
            sysEmbryopieceNew.setConfigJson(JSON.toJSONString(porcelainCubeNew));//配置项
            sysEmbryopieceNew.setUserMaterialSpecificationId(userMaterialSpecification.getId());//材料表的规格编码
            sysEmbryopieceNew.setSysMaterialName(userMaterial.getMaterialName());//材质名称
            sysEmbryopieceNew.setColorschemeJson(null);
            list.add(sysEmbryopieceNew);
        }
    }

    /**
     * Bar stock version of the extraction. It takes no user material, so sysMaterialName stays the
     * template's "Premill" and enlargeScale stays at 1.
     */
    @Override
    public void barStokExtracted(List<SysEmbryopiece> list, List<UserMaterialSpecification> specificationList) {
        // Template: diameter 16 mm, length 20 mm, hole 3 mm, type 4. Diameter, hole diameter and
        // thickness are overwritten for each specification.
        SysEmbryopiece sysEmbryopiece = JSON.parseObject("{\"specification\":\"D16mm-L20mm\",\"type\":4,\"provideCompanyName\":\"up3d\",\"height\":\"20.00\",\"diam\":\"50.000000\",\"sysMaterialName\":\"Premill\",\"configJson\":\"{\\\"diameter\\\":{\\\"key\\\":\\\"diameter\\\",\\\"unit\\\":\\\"mm\\\",\\\"value\\\":16},\\\"enlargeScale\\\":{\\\"key\\\":\\\"enlargeScale\\\",\\\"unit\\\":\\\"mm\\\",\\\"value\\\":1},\\\"holeDiameter\\\":{\\\"key\\\":\\\"holeDiameter\\\",\\\"unit\\\":\\\"mm\\\",\\\"value\\\":3},\\\"thick\\\":20,\\\"thickness\\\":{\\\"key\\\":\\\"thickness\\\",\\\"unit\\\":\\\"mm\\\",\\\"value\\\":20}}\",\"colorName\":\"W\",\"colorschemeJson\":\"{\\\"items\\\":[{\\\"colorName\\\":\\\"W\\\",\\\"colorRgb\\\":\\\"255, 255, 255\\\",\\\"isGradualChange\\\":true,\\\"weight\\\":100}],\\\"name\\\":\\\"W\\\"}\"}", SysEmbryopiece.class);
        Embryopiece.BarStock barStock = JSON.parseObject(sysEmbryopiece.getConfigJson(), Embryopiece.BarStock.class);
        for (UserMaterialSpecification userMaterialSpecification : specificationList) {
            SysEmbryopiece sysEmbryopieceNew = BeanCopierUtil.copy(sysEmbryopiece, SysEmbryopiece.class);//胚料
            Embryopiece.BarStock barStockNew = BeanCopierUtil.copy(barStock, Embryopiece.BarStock.class);//配置项

            barStockNew.getDiameter().setValue(userMaterialSpecification.getDiameter());//直径
            barStockNew.getHoleDiameter().setValue(userMaterialSpecification.getHoleDiameter());//孔径
            barStockNew.getThickness().setValue(userMaterialSpecification.getHeight());//厚度

            sysEmbryopieceNew.setSpecification(barStockNew.toSummary());//摘要
            sysEmbryopieceNew.setHeight(userMaterialSpecification.getHeight());//高度
            sysEmbryopieceNew.setDiam(userMaterialSpecification.getDiameter());//直径
            sysEmbryopieceNew.setConfigJson(JSON.toJSONString(barStockNew));//配置项
            sysEmbryopieceNew.setUserMaterialSpecificationId(userMaterialSpecification.getId());//材料表的规格编码
            // Colour scheme is cleared as in the other extractions; colorName from the template is
            // kept.
            sysEmbryopieceNew.setColorschemeJson(null);
            list.add(sysEmbryopieceNew);
        }
    }

    /**
     * 长方体规则 cam
     */
    @Override
    public void porcelainCubeExtractedForCam(List<SysEmbryopiece> list, UserMaterial userMaterial, List<UserMaterialSpecification> specificationList) {
        // Extracts into a private list first, so the caller's list receives only the converted
        // records and never the raw extracted ones.
        List<SysEmbryopiece> embryopieces = new ArrayList<>();
        porcelainCubeExtracted(embryopieces, userMaterial, specificationList);
        embryopieces.forEach(e -> {
            EmbryopieceDto embryopieceDto = BeanCopierUtil.copy(e, EmbryopieceDto.class);
            // Re-parses the configJson that porcelainCubeExtracted just serialized, turning it
            // back into a PorcelainCube so toCloudResp can be called.
            configJsonToEmbryopiece(embryopieceDto, null);
            // After parsing, configJson is set to the serialization of the whole extracted record
            // e, not only its shape config.
            embryopieceDto.setConfigJson(JSON.toJSONString(e));
            SysEmbryopiece sysEmbryopieceResp = embryopieceDto.getEmbryopiece().toCloudResp();
            SysEmbryopiece copy = BeanCopierUtil.copy(embryopieceDto, sysEmbryopieceResp);
            // Set after the copy, so the final name is the user material's whatever the
            // DTO-to-record copy produced.
            copy.setSysMaterialName(userMaterial.getMaterialName());
            list.add(copy);
        });
    }

    /**
     * Same conversion as porcelainCubeExtractedForCam but without the material name override, so
     * results keep "Premill" from the bar stock template.
     */
    @Override
    public void barStokExtractedForCam(List<SysEmbryopiece> list, List<UserMaterialSpecification> specificationList) {
        List<SysEmbryopiece> embryopieces = new ArrayList<>();
        barStokExtracted(embryopieces, specificationList);
        embryopieces.forEach(e -> {
            EmbryopieceDto embryopieceDto = BeanCopierUtil.copy(e, EmbryopieceDto.class);
            configJsonToEmbryopiece(embryopieceDto, null);
            embryopieceDto.setConfigJson(JSON.toJSONString(e));
            SysEmbryopiece sysEmbryopieceResp = embryopieceDto.getEmbryopiece().toCloudResp();
            list.add(BeanCopierUtil.copy(embryopieceDto, sysEmbryopieceResp));
        });
    }

    /**
     * 获取一个长方体
     */
    @Override
    public SysEmbryopiece getPorcelainCube(UserMaterial userMaterial, UserMaterialSpecification userMaterialSpecification) {
        // Single-specification version of porcelainCubeExtracted using the same template; hole
        // fields, per-axis scaling, material name and type are not touched, so the Glass name and
        // type 2 from the template remain.
        SysEmbryopiece sysEmbryopiece = JSON.parseObject("{\"specification\":\"W14mm-L18mm-H12mm\",\"type\":2,\"provideCompanyName\":\"up3d\",\"height\":\"12.00\",\"diam\":\"0.000000\",\"sysMaterialName\":\"Glass\",\"configJson\":\"{\\\"enlargeScale\\\":{\\\"key\\\":\\\"enlargeScale\\\",\\\"unit\\\":\\\"mm\\\",\\\"value\\\":1},\\\"holeDiameter\\\":{\\\"key\\\":\\\"holeDiameter\\\",\\\"unit\\\":\\\"mm\\\",\\\"value\\\":0.00},\\\"holePosition\\\":{\\\"key\\\":\\\"holePosition\\\",\\\"unit\\\":\\\"mm\\\",\\\"value\\\":0.00},\\\"isCenterHole\\\":{\\\"key\\\":\\\"isCenterHole\\\",\\\"unit\\\":\\\"Boolean\\\",\\\"value\\\":false},\\\"lngth\\\":{\\\"key\\\":\\\"length\\\",\\\"unit\\\":\\\"mm\\\",\\\"value\\\":18},\\\"thick\\\":12,\\\"thickness\\\":{\\\"key\\\":\\\"thickness\\\",\\\"unit\\\":\\\"mm\\\",\\\"value\\\":12},\\\"width\\\":{\\\"key\\\":\\\"width\\\",\\\"unit\\\":\\\"mm\\\",\\\"value\\\":14}}\",\"colorName\":\"W\",\"colorschemeJson\":\"{\\\"enlargeScale\\\":{\\\"key\\\":\\\"enlargeScale\\\",\\\"unit\\\":\\\"mm\\\",\\\"value\\\":1},\\\"holeDiameter\\\":{\\\"key\\\":\\\"holeDiameter\\\",\\\"unit\\\":\\\"mm\\\",\\\"value\\\":0.00},\\\"holePosition\\\":{\\\"key\\\":\\\"holePosition\\\",\\\"unit\\\":\\\"mm\\\",\\\"value\\\":0.00},\\\"isCenterHole\\\":{\\\"key\\\":\\\"isCenterHole\\\",\\\"unit\\\":\\\"Boolean\\\",\\\"value\\\":false},\\\"lngth\\\":{\\\"key\\\":\\\"length\\\",\\\"unit\\\":\\\"mm\\\",\\\"value\\\":18},\\\"thick\\\":12,\\\"thickness\\\":{\\\"key\\\":\\\"thickness\\\",\\\"unit\\\":\\\"mm\\\",\\\"value\\\":12},\\\"width\\\":{\\\"key\\\":\\\"width\\\",\\\"unit\\\":\\\"mm\\\",\\\"value\\\":14},\\\"hardness\\\":{\\\"key\\\":\\\"hardness\\\",\\\"unit\\\":\\\"MPa\\\",\\\"value\\\":5600}}\"}", SysEmbryopiece.class);
        Embryopiece.PorcelainCube porcelainCube = JSON.parseObject(sysEmbryopiece.getConfigJson(), Embryopiece.PorcelainCube.class);

        SysEmbryopiece sysEmbryopieceNew = BeanCopierUtil.copy(sysEmbryopiece, SysEmbryopiece.class);//胚料
        Embryopiece.PorcelainCube porcelainCubeNew = BeanCopierUtil.copy(porcelainCube, Embryopiece.PorcelainCube.class);//配置项

        porcelainCubeNew.getLngth().setValue(userMaterialSpecification.getLength());
        porcelainCubeNew.getWidth().setValue(userMaterialSpecification.getWidth());//宽度
        porcelainCubeNew.getThickness().setValue(userMaterialSpecification.getHeight());//厚度

        porcelainCubeNew.getEnlargeScale().setValue(userMaterial.getEnlargeScale());//放大倍率
        // Hardness comes from the user material; a null hardness is stored as null.
        porcelainCubeNew.getHardness().setValue(userMaterial.getHardness() != null ? userMaterial.getHardness() : null);

        sysEmbryopieceNew.setSpecification(porcelainCubeNew.toSummary());//摘要
        sysEmbryopieceNew.setHeight(userMaterialSpecification.getHeight());//高度
        sysEmbryopieceNew.setConfigJson(JSON.toJSONString(porcelainCubeNew));//配置项
        sysEmbryopieceNew.setUserMaterialSpecificationId(userMaterialSpecification.getId());//材料表的规格编码
        return sysEmbryopieceNew;
    }

    /**
     * Builds a config string straight from a Blank's own fields, choosing the shape by shapeType;
     * the userMaterial argument is not read.
     */
    @Override
    public String getConfigJsonByBlank(Blank blank, UserMaterial userMaterial) {
        // Bar stock gets diameter, hole, thickness and uniform scale only; no per-axis scaling
        // step runs for this shape.
        if (blank.getShapeType() == EmbryopieceEnum.BAR_STOCK.getCode()) {
            Embryopiece.BarStock barStock = new Embryopiece.BarStock();
            barStock.getDiameter().setValue(blank.getDiameter());//直径
            barStock.getHoleDiameter().setValue(blank.getHoleDiameter());
            barStock.getThickness().setValue(blank.getHeight());
            barStock.getEnlargeScale().setValue(blank.getEnlargeScale());
            return JSON.toJSONString(barStock);
        }
        if (blank.getShapeType() == EmbryopieceEnum.PORCELAIN_CUBE.getCode()) {
            Embryopiece.PorcelainCube porcelainCube = new Embryopiece.PorcelainCube();
            porcelainCube.getLngth().setValue(blank.getLength());
            porcelainCube.getWidth().setValue(blank.getWidth());
            porcelainCube.getThickness().setValue(blank.getHeight());
            porcelainCube.getHardness().setValue(blank.getHardness() != null ? blank.getHardness() : null);
            porcelainCube.getEnlargeScale().setValue(blank.getEnlargeScale());

            //等比/非等比放大倍率
            this.porcelainCubeIsNotEnlargeScaleByBlank(blank, porcelainCube);

            return JSON.toJSONString(porcelainCube);
        }
        // Any shape type other than bar stock and porcelain cube, including SQUARE, RETENTION_RING
        // and unknown codes, is written as a RoundCake.
        Embryopiece.RoundCake roundCake = new Embryopiece.RoundCake();
        roundCake.getStepType().setValue(blank.getStepType());
        roundCake.getDiameter().setValue(blank.getDiameter());
        roundCake.getThickness().setValue(blank.getHeight());
        roundCake.getHasSteps().setValue(blank.getHasSteps());
        roundCake.getEnlargeScale().setValue(blank.getEnlargeScale());

        //等比/非等比放大倍率
        this.roundCakeIsNotEnlargeScaleByBlank(blank, roundCake);

        return JSON.toJSONString(roundCake);
    }

    /**
     * Builds a round config from loose values. uniformScaling is unboxed, so a null argument
     * throws; X/Y/Z are written only when it is false and otherwise stay as the new RoundCake's
     * defaults.
     */
    @Override
    public String getRoundJson(BigDecimal diameter, BigDecimal height, Boolean hasSteps, String enlargeScale, Boolean uniformScaling, String enlargeScaleX, String enlargeScaleY, String enlargeScaleZ, Integer stepType) {
        Embryopiece.RoundCake roundCake = new Embryopiece.RoundCake();
        roundCake.getDiameter().setValue(diameter);
        roundCake.getThickness().setValue(height);
        roundCake.getHasSteps().setValue(hasSteps);
        roundCake.getStepType().setValue(stepType);
        // The scale string goes through DataUtils.endZeroEnlargeScale before storing, unlike
        // getPorcelainCubeJson and getBarStockJson, which store enlargeScale as given.
        roundCake.getEnlargeScale().setValue(DataUtils.endZeroEnlargeScale(enlargeScale));
        // Uniform is written first and only flipped in the branch below, so the flag is always
        // present in the JSON.
        roundCake.getIsUniformScaling().setValue(Boolean.TRUE);
        if (!uniformScaling) {
            roundCake.getIsUniformScaling().setValue(Boolean.FALSE);//是否等比
            roundCake.getEnlargeScaleX().setValue(enlargeScaleX);
            roundCake.getEnlargeScaleY().setValue(enlargeScaleY);
            roundCake.getEnlargeScaleZ().setValue(enlargeScaleZ);
        }
        return JSON.toJSONString(roundCake);
    }

    /**
     * Cube counterpart of getRoundJson with the same uniform/per-axis rule; it has no hole or step
     * fields and also unboxes uniformScaling.
     */
    @Override
    public String getPorcelainCubeJson(BigDecimal length, BigDecimal width, BigDecimal height, Integer hardness, String enlargeScale, Boolean uniformScaling, String enlargeScaleX, String enlargeScaleY, String enlargeScaleZ) {
        Embryopiece.PorcelainCube porcelainCube = new Embryopiece.PorcelainCube();
        porcelainCube.getLngth().setValue(length);
        porcelainCube.getWidth().setValue(width);
        porcelainCube.getThickness().setValue(height);
        porcelainCube.getHardness().setValue(hardness);
        porcelainCube.getEnlargeScale().setValue(enlargeScale);
        porcelainCube.getIsUniformScaling().setValue(Boolean.TRUE);
        if (!uniformScaling) {
            porcelainCube.getIsUniformScaling().setValue(Boolean.FALSE);
            porcelainCube.getEnlargeScaleX().setValue(enlargeScaleX);
            porcelainCube.getEnlargeScaleY().setValue(enlargeScaleY);
            porcelainCube.getEnlargeScaleZ().setValue(enlargeScaleZ);
        }
        return JSON.toJSONString(porcelainCube);
    }

    /**
     * Bar stock config carries no uniform scaling flag or per-axis scales, only the four values
     * given.
     */
    @Override
    public String getBarStockJson(BigDecimal diameter, BigDecimal holeDiameter, BigDecimal height, String enlargeScale) {
        Embryopiece.BarStock barStock = new Embryopiece.BarStock();
        barStock.getDiameter().setValue(diameter);
        barStock.getHoleDiameter().setValue(holeDiameter);
        barStock.getThickness().setValue(height);
        barStock.getEnlargeScale().setValue(enlargeScale);
        return JSON.toJSONString(barStock);
    }

    /**
     * Per-axis rule shared with porcelainCubeIsNotEnlargeScaleByBlank: isUniformScaling FALSE
     * copies X/Y/Z from the blank and marks the cake non-uniform; TRUE or null just marks it
     * uniform. Example: flag FALSE with X=1.2, Y=1.2, Z=1.25 writes those three values.
     */
    @Override
    public void roundCakeIsNotEnlargeScaleByBlank(Blank blank, Embryopiece.RoundCake roundCake) {
        if (blank.getIsUniformScaling() != null && !blank.getIsUniformScaling()) {
            roundCake.getIsUniformScaling().setValue(Boolean.FALSE);//等比
            roundCake.getEnlargeScaleX().setValue(blank.getEnlargeScaleX());
            roundCake.getEnlargeScaleY().setValue(blank.getEnlargeScaleY());
            roundCake.getEnlargeScaleZ().setValue(blank.getEnlargeScaleZ());
            return;
        }
        roundCake.getIsUniformScaling().setValue(Boolean.TRUE);
    }


    /**
     * Builds a round-cake creation request from a user material, a size, a strategy and a colour;
     * the config uses hasSteps TRUE, uniform scaling and stepType 3.
     */
    @Override
    public AddCamSysEmbryopieceReq getAddCamRoundReq(UserMaterial userMaterial, BigDecimal diameter, BigDecimal height, StrategyMachineShapeMaterialResp strategy, Color color) {
        AddCamSysEmbryopieceReq specification = new AddCamSysEmbryopieceReq();
        specification.setUserMaterialId(userMaterial.getId());
        specification.setUserMaterialName(userMaterial.getUserMaterialName());
        specification.setBrand(userMaterial.getBrand());
        specification.setCategory(userMaterial.getCategory());
        // The specification code is derived from diameter and height by
        // BlankUtil.encodeRoundSpecification.
        specification.setSpecification(BlankUtil.encodeRoundSpecification(diameter, height));//规格编码
        specification.setType(EmbryopieceEnum.ROUND_CAKES.getCode());
        specification.setHeight(height);//厚度
        specification.setDiam(diameter);//直径
        specification.setSysMaterialName(userMaterial.getMaterialName());//材质名称
        // Only the material's uniform enlargeScale is used here; any per-axis values the material
        // holds are not passed on.
        String roundJson = this.getRoundJson(diameter, height, Boolean.TRUE, userMaterial.getEnlargeScale(), Boolean.TRUE, null, null, null, 3);
        specification.setConfigJson(roundJson);
        // Batch and lot number are the current time formatted as yyyy-MM-dd-HHmmss; they are read
        // by two separate nowByStamp calls, so they can differ by one second when the clock ticks
        // between them.
        specification.setBatch(DateUtil.stampToDate(DateUtil.nowByStamp(), "yyyy-MM-dd-HHmmss"));//批号
        specification.setLotNumber(DateUtil.stampToDate(DateUtil.nowByStamp(), "yyyy-MM-dd-HHmmss"));//型号批号
        specification.setStrategyMachineId(strategy.getId());
        // Takes the first jig of the strategy; an empty jig list throws rather than producing a
        // request without a jig.
        specification.setJigId(strategy.getJigs().getFirst().getId());
        specification.setColorName(color.getName());
        specification.setColorId(color.getId());
        return specification;
    }

    /**
     * Same rule as roundCakeIsNotEnlargeScaleByBlank, applied to a cube: only an explicit FALSE
     * copies the blank's X/Y/Z scales.
     */
    public void porcelainCubeIsNotEnlargeScaleByBlank(Blank blank, Embryopiece.PorcelainCube porcelainCube) {
        if (blank.getIsUniformScaling() != null && !blank.getIsUniformScaling()) {
            porcelainCube.getIsUniformScaling().setValue(Boolean.FALSE);//等比
            porcelainCube.getEnlargeScaleX().setValue(blank.getEnlargeScaleX());
            porcelainCube.getEnlargeScaleY().setValue(blank.getEnlargeScaleY());
            porcelainCube.getEnlargeScaleZ().setValue(blank.getEnlargeScaleZ());
            return;
        }
        porcelainCube.getIsUniformScaling().setValue(Boolean.TRUE);
    }

    /**
     * 更换材质名称
     */
    private String camMaterialName(String materialName) {
        // materialName is dereferenced, so a null name throws; matching is case-sensitive, so
        // "softmetals" passes through unchanged.
        if (materialName.equals("SoftMetals")) {
            return "Sintering-Metal";
        }
        if (materialName.equals("CompositeResin")) {
            return "CompositedPMMA";
        }
        return materialName;
    }

    /**
     * 长方体等比/非等比放大倍率设置
     */
    private void porcelainCubeIsNotEnlargeScale(UserMaterial userMaterial, Embryopiece.PorcelainCube porcelainCube) {
        // Returns before touching the flag for any material other than Zirconia
        // (case-insensitive), so for those the cube keeps whatever isUniformScaling and X/Y/Z it
        // already had.
        if (!userMaterial.getMaterialName().equalsIgnoreCase("Zirconia")) return;

        // A null flag on the material counts as uniform; only an explicit FALSE copies X/Y/Z.
        // Example: Zirconia with flag FALSE and X=1.22 writes isUniformScaling false and
        // enlargeScaleX 1.22.
        if (userMaterial.getIsUniformScaling() != null && !userMaterial.getIsUniformScaling()) {
            porcelainCube.getIsUniformScaling().setValue(Boolean.FALSE);//等比
            porcelainCube.getEnlargeScaleX().setValue(userMaterial.getEnlargeScaleX());
            porcelainCube.getEnlargeScaleY().setValue(userMaterial.getEnlargeScaleY());
            porcelainCube.getEnlargeScaleZ().setValue(userMaterial.getEnlargeScaleZ());
            return;
        }
        porcelainCube.getIsUniformScaling().setValue(Boolean.TRUE);

    }

    /**
     * 圆柱等比/非等比放大倍率设置
     */
    private void roundCakeIsNotEnlargeScale(UserMaterial userMaterial, Embryopiece.RoundCake roundCake) {
        // Wider than the cube rule: both Zirconia and Sintering-Metal get the uniform/per-axis
        // treatment; every other material returns with the cake unchanged.
        if (!userMaterial.getMaterialName().equalsIgnoreCase("Zirconia") &&
                !userMaterial.getMaterialName().equalsIgnoreCase("Sintering-Metal"))
            return;

        // Mirrors the cube logic: an explicit FALSE copies the material's X/Y/Z scales, while TRUE
        // or null writes uniform.
        if (userMaterial.getIsUniformScaling() != null && !userMaterial.getIsUniformScaling()) {
            roundCake.getIsUniformScaling().setValue(Boolean.FALSE);//等比
            roundCake.getEnlargeScaleX().setValue(userMaterial.getEnlargeScaleX());
            roundCake.getEnlargeScaleY().setValue(userMaterial.getEnlargeScaleY());
            roundCake.getEnlargeScaleZ().setValue(userMaterial.getEnlargeScaleZ());
            return;
        }
        roundCake.getIsUniformScaling().setValue(Boolean.TRUE);
    }

}
