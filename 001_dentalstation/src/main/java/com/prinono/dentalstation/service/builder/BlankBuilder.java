/*
 * Builds Blank documents for blank stock from three sources: a save request (buildNew for a new
 * blank, buildExists for an edited one), a CAM entry that cuts blanks on demand (buildForAddCam),
 * and a batch of OrderCam records that need correcting (correctCamBlank). The save path copies the
 * request, then runs setMaterial and setSpecification, which look up the material name and derive
 * the specification string and volume from the shape type. The CAM paths parse the shape-specific
 * config JSON into round cake, porcelain cube or bar stock data and copy its dimensions. The
 * material and color names are resolved to ids through the injected services.
 */
package com.prinono.dentalstation.service.builder;

import com.alibaba.fastjson.JSON;
import com.prinono.dentalstation.entity.dto.blank.Embryopiece;
import com.prinono.dentalstation.entity.dto.blank.FactoryEmbryopieceBarStockResp;
import com.prinono.dentalstation.entity.dto.blank.FactoryEmbryopieceCloudRoundCakeResp;
import com.prinono.dentalstation.entity.dto.blank.FactoryEmbryopiecePorcelainCubeResp;
import com.prinono.dentalstation.entity.entity.mongo.Blank;
import com.prinono.dentalstation.entity.entity.mongo.OrderCam;
import com.prinono.dentalstation.entity.entity.mongo.OrderCamJig;
import com.prinono.dentalstation.entity.entity.mongo.UserMaterial;
import com.prinono.dentalstation.entity.enums.EmbryopieceEnum;
import com.prinono.dentalstation.entity.request.AddCamSysEmbryopieceReq;
import com.prinono.dentalstation.entity.request.SaveBlankReq;
import com.prinono.dentalstation.frame.model.GlobalException;
import com.prinono.dentalstation.frame.model.StateCode;
import com.prinono.dentalstation.repository.ColorRepository;
import com.prinono.dentalstation.service.UserMaterialService;
import com.prinono.dentalstation.util.BeanCopierUtil;
import com.prinono.dentalstation.util.BlankUtil;
import com.prinono.dentalstation.util.DateUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;

@Service
public class BlankBuilder {


    /**
     * Resolves userMaterialId to a UserMaterial in setMaterial so that the blank stores the
     * material name.
     */
    @Autowired
    private UserMaterialService userMaterialService;
    /**
     * Maps a color name to a color id in both CAM paths; getByName's result is used without a null
     * check.
     */
    @Autowired
    private ColorRepository colorRepository;


    /**
     * Builds a new blank from a save request by clearing the copied id, resolving the material and
     * specification, and filling in defaults (area 1.0, silo 1 when absent, exhausted flag true)
     * plus matching create and modify stamps. It throws GlobalException BLANK_SHAPE_ILLEGAL
     * through setSpecification when the shape type is missing or unknown.
     */
    public Blank buildNew(SaveBlankReq param) {

        /******************************************** 参数赋值 ************************************************/
        Blank blank = BeanCopierUtil.copy(param, Blank.class);
        // Any id copied from the request is dropped, so the result always starts without an id
        // even if the request carried one.
        blank.setId(null);

        // 赋值材料
        this.setMaterial(blank);

        // 赋值规格
        this.setSpecification(blank);

        // 胚料面积为 1
        blank.setArea(new BigDecimal("1.0"));

        // 料仓 未设置默认添加到1号仓中
        blank.setSilo(param.getSilo() == null ? 1 : param.getSilo());

        // 是否耗尽 新加入一定是新片
        blank.setIsExhausted(true);

        /******************************************** 其他赋值 ************************************************/
        blank.setGmtCreate(DateUtil.nowByStamp());
        // Reuses the create stamp rather than calling nowByStamp again, so both stamps are
        // identical on a new blank.
        blank.setGmtModified(blank.getGmtCreate());
        blank.setIsDelete(false);

        return blank;
    }


    /**
     * The blank's userMaterialId must already be set; the looked-up UserMaterial is dereferenced
     * directly, so a lookup that returns null throws NullPointerException.
     */
    public void setMaterial(Blank blank) {
        // 材料名称
        UserMaterial userMaterial = userMaterialService.getById(blank.getUserMaterialId());
        blank.setMaterial(userMaterial.getMaterialName());
    }

    /**
     * Chooses the encoder by shape type: round cakes and retention rings use diameter and height,
     * porcelain cubes use length, width and height, and bar stock uses diameter, hole diameter and
     * height. Only the cube branch computes a volume; the other shapes get a null volume.
     */
    public void setSpecification(Blank blank) {
        // 规格型号
        String specification;
        BigDecimal volume = null;
        if (blank.getShapeType() == null) {
            // A null shape type is rejected before any enum comparison, with the same state code
            // as an unknown type.
            throw GlobalException.except(StateCode.BLANK_SHAPE_ILLEGAL);

        } else if (blank.getShapeType() == EmbryopieceEnum.ROUND_CAKES.getCode() || blank.getShapeType() == EmbryopieceEnum.RETENTION_RING.getCode()) {
            // 圆片
            assert blank.getDiameter() != null : "直径不能为空";
            // These assert checks run only when JVM assertions are enabled; without them a null
            // dimension reaches BlankUtil unchecked.
            assert blank.getHeight() != null : "高度不能为空";
            specification = BlankUtil.encodeRoundSpecification(blank.getDiameter(), blank.getHeight());

        } else if (blank.getShapeType() == EmbryopieceEnum.PORCELAIN_CUBE.getCode()) {
            // 方片
            assert blank.getLength() != null : "长度不能为空";
            assert blank.getWidth() != null : "宽度度不能为空";
            assert blank.getHeight() != null : "高度不能为空";
            specification = BlankUtil.encodeSquareSpecification(blank.getLength(), blank.getWidth(), blank.getHeight());
            // The volume is the plain product of the three sides: for example, length 40, width 20
            // and height 15 give 12000.
            volume = blank.getLength().multiply(blank.getWidth()).multiply(blank.getHeight());


        } else if (blank.getShapeType() == EmbryopieceEnum.BAR_STOCK.getCode()) {
            // 排钯片
            assert blank.getDiameter() != null : "直径不能为空";
            assert blank.getHoleDiameter() != null : "孔直径不能为空";
            assert blank.getHeight() != null : "高度不能为空";
            specification = BlankUtil.encodeStockSpecification(blank.getDiameter(), blank.getHoleDiameter(), blank.getHeight());

        } else {
            // Any code outside the four handled shapes is rejected here.
            throw GlobalException.except(StateCode.BLANK_SHAPE_ILLEGAL);
        }
        // A missing enlarge scale defaults to the string "1.0000", while an existing value is kept
        // unchanged.
        blank.setEnlargeScale(blank.getEnlargeScale() != null ? blank.getEnlargeScale() : "1.0000");
        blank.setSpecification(specification);
        blank.setVolume(volume);
    }


    /**
     * Builds the update form of a blank. Unlike buildNew, it keeps the id, creation stamp, area,
     * silo and exhausted flag from the request and only refreshes the modify stamp, though
     * material and specification are still derived again.
     */
    public Blank buildExists(SaveBlankReq param) {
        Blank blank = BeanCopierUtil.copy(param, Blank.class);

        // 赋值材料
        this.setMaterial(blank);

        // 赋值规格
        this.setSpecification(blank);


        /******************************************** 其他赋值 ************************************************/
        blank.setGmtModified(DateUtil.nowByStamp());
        return blank;
    }

    /**
     * 录入cam文件增加按需切胚料
     */
    public Blank buildForAddCam(AddCamSysEmbryopieceReq req, OrderCam orderCam) {
        // One stamp is taken up front so that the default batch, last-use time and both audit
        // stamps all carry the same value.
        long nowByStamp = DateUtil.nowByStamp();
        /******************************************** 参数赋值 ************************************************/
        Blank blank = new Blank();
        blank.setCamId(orderCam.getId());
        blank.setStrategyMachineId(req.getStrategyMachineId());
        blank.setJigId(req.getJigId());
        blank.setSilo(orderCam.getSilo());
        blank.setColletId(req.getColletId());
        blank.setEquipmentId(orderCam.getEquipmentId());
        blank.setUserMaterialId(req.getUserMaterialId());
        blank.setColorId(colorRepository.getByName(req.getColorName()).getId());
        // Without a batch, one is made from the stamp and the system material name, for example
        // stamp 123 and name Zr give "123-Zr".
        blank.setBatch(req.getBatch() != null ? req.getBatch() : nowByStamp + "-" + req.getSysMaterialName());
        blank.setLotNumber(req.getLotNumber() != null ? req.getLotNumber() : null);
        blank.setShapeType(req.getType());

        // Unlike buildNew, the material name and specification come straight from the request;
        // setMaterial and setSpecification are not called.
        blank.setMaterial(req.getSysMaterialName());
        blank.setSpecification(req.getSpecification());

        // 胚料面积为 1
        blank.setArea(new BigDecimal("1.0"));
        // 是否耗尽 新加入一定是新片
        blank.setIsExhausted(true);

        /******************************************** 其他赋值 ************************************************/

        blank.setLastUseTime(nowByStamp);
        blank.setGmtCreate(nowByStamp);
        blank.setGmtModified(nowByStamp);
        blank.setIsDelete(false);
        blank.setWavySheetId(orderCam.getWavySheetId());


        //圆片
        if (req.getType() == EmbryopieceEnum.ROUND_CAKES.getCode() || req.getType() == EmbryopieceEnum.RETENTION_RING.getCode()) {

            // The getters on the parsed response return untyped values, so each cast fails with
            // ClassCastException if the config JSON holds another type.
            FactoryEmbryopieceCloudRoundCakeResp roundCake = JSON.parseObject(req.getConfigJson(), Embryopiece.RoundCake.class).toCloudResp();
            blank.setHeight((BigDecimal) roundCake.getThickness());
            blank.setDiameter((BigDecimal) roundCake.getDiameter());
            blank.setHasSteps((Boolean) roundCake.getHasSteps());
            blank.setStepType((Integer) roundCake.getStepType());
            blank.setEnlargeScale(orderCam.getEnlargeScale());
            blank.setIsUniformScaling(true);
            // Uniform scaling stays true unless the config explicitly carries false; only then are
            // per-axis scales copied, each becoming its string form or null when empty.
            if (!ObjectUtils.isEmpty(roundCake.getIsUniformScaling()) && !(Boolean) roundCake.getIsUniformScaling()) {
                blank.setIsUniformScaling(false);
                blank.setEnlargeScaleX(ObjectUtils.isEmpty(roundCake.getEnlargeScaleX()) ? null : String.valueOf(roundCake.getEnlargeScaleX()));
                blank.setEnlargeScaleY(ObjectUtils.isEmpty(roundCake.getEnlargeScaleY()) ? null : String.valueOf(roundCake.getEnlargeScaleY()));
                blank.setEnlargeScaleZ(ObjectUtils.isEmpty(roundCake.getEnlargeScaleZ()) ? null : String.valueOf(roundCake.getEnlargeScaleZ()));
            }
        }
        //方瓷块
        if (req.getType() == EmbryopieceEnum.PORCELAIN_CUBE.getCode()) {
            FactoryEmbryopiecePorcelainCubeResp porcelainCube = JSON.parseObject(req.getConfigJson(), Embryopiece.PorcelainCube.class).toCloudResp();
            blank.setLength((BigDecimal) porcelainCube.getLngth());
            blank.setWidth((BigDecimal) porcelainCube.getWidth());
            blank.setHeight((BigDecimal) porcelainCube.getThickness());
            //四方块计算体积
            blank.setVolume(blank.getLength().multiply(blank.getWidth()).multiply(blank.getHeight()));
            // Hardness is parsed from its string form, so both numeric and text values work;
            // non-numeric text throws NumberFormatException, and a missing value falls back to
            // 5700.
            if (porcelainCube.getHardness() != null) {
                blank.setHardness(Integer.parseInt(porcelainCube.getHardness().toString()));
            } else {
                blank.setHardness(5700);
            }

            blank.setEnlargeScale(orderCam.getEnlargeScale());
            blank.setIsUniformScaling(true);
            if (!ObjectUtils.isEmpty(porcelainCube.getIsUniformScaling()) && !(Boolean) porcelainCube.getIsUniformScaling()) {
                blank.setIsUniformScaling(false);
                blank.setEnlargeScaleX(ObjectUtils.isEmpty(porcelainCube.getEnlargeScaleX()) ? null : String.valueOf(porcelainCube.getEnlargeScaleX()));
                blank.setEnlargeScaleY(ObjectUtils.isEmpty(porcelainCube.getEnlargeScaleY()) ? null : String.valueOf(porcelainCube.getEnlargeScaleY()));
                blank.setEnlargeScaleZ(ObjectUtils.isEmpty(porcelainCube.getEnlargeScaleZ()) ? null : String.valueOf(porcelainCube.getEnlargeScaleZ()));
            }

        }

        //排钯片
        if (req.getType() == EmbryopieceEnum.BAR_STOCK.getCode()) {
            // The bar-stock branch sets no hardness, volume or per-axis scaling, so those fields
            // stay unset for this shape.
            FactoryEmbryopieceBarStockResp barStock = JSON.parseObject(req.getConfigJson(), Embryopiece.BarStock.class).toCloudResp();
            blank.setHeight((BigDecimal) barStock.getThickness());
            blank.setDiameter((BigDecimal) barStock.getDiameter());
            blank.setHoleDiameter((BigDecimal) barStock.getHoleDiameter());
            blank.setEnlargeScale(orderCam.getEnlargeScale());

        }
        return blank;
    }

    /**
     * 矫正切片生成胚料
     */
    public List<Blank> correctCamBlank(List<OrderCam> failedList, Map<String, List<OrderCamJig>> orderCamJigs) {
        // Each failed cam produces one blank for a round cake or retention ring, one blank per jig
        // for cubes and bar stock, and none for a null or unhandled type.
        List<Blank> blanks = new ArrayList<>();

        /******************************************** 参数赋值 ************************************************/
        for (OrderCam item : failedList) {
            Blank blank = new Blank();
            blank.setCamId(item.getId());
            blank.setEquipmentId(item.getEquipmentId());
            blank.setUserMaterialId(item.getUserMaterialId());
            // The color lookup runs before the type check, so even a skipped cam needs a
            // resolvable color name.
            blank.setColorId(colorRepository.getByName(item.getColorName()).getId());
            blank.setBatch(item.getBatch());
            blank.setShapeType(item.getType());

            blank.setMaterial(item.getMaterialName());
            blank.setSpecification(item.getSpecification());

            // 胚料面积 未设置默认为 1
            blank.setArea(new BigDecimal(item.getArea() == null ? "1" : item.getArea()));
            blank.setIsExhausted(item.getIsExhausted());
            blank.setLastUseTime(item.getGmtModified());
            blank.setGmtCreate(item.getGmtCreate());
            blank.setGmtModified(item.getGmtModified());
            blank.setIsDelete(item.getIsDelete());

            if (item.getType() == null) {
                // Cams with no shape type are skipped after their common fields are filled, so
                // nothing is added for them.
                continue;
            }
            //圆片
            if (item.getType() == EmbryopieceEnum.ROUND_CAKES.getCode() || item.getType() == EmbryopieceEnum.RETENTION_RING.getCode()) {
                FactoryEmbryopieceCloudRoundCakeResp roundCake = JSON.parseObject(item.getConfigJson(), Embryopiece.RoundCake.class).toCloudResp();
                blank.setHeight((BigDecimal) roundCake.getThickness());
                blank.setDiameter((BigDecimal) roundCake.getDiameter());
                blank.setHasSteps((Boolean) roundCake.getHasSteps());
                blank.setEnlargeScale(item.getEnlargeScale());
                // Only the round-cake branch adds the cam-level blank itself; the jig branches add
                // copies instead.
                blanks.add(blank);
            }

            //方瓷块
            if (item.getType() == EmbryopieceEnum.PORCELAIN_CUBE.getCode()) {
                // The map is keyed by cam id; a cam without an entry yields null and the helper's
                // loop then throws NullPointerException, while an empty list adds nothing.
                List<OrderCamJig> camJigs = orderCamJigs.get(item.getId());
                extractedPorcelainCube(blanks, blank, camJigs, item.getEnlargeScale());
            }

            //排钯片
            if (item.getType() == EmbryopieceEnum.BAR_STOCK.getCode()) {
                List<OrderCamJig> camJigs = orderCamJigs.get(item.getId());
                extractedBarStock(blanks, blank, camJigs, item.getEnlargeScale());
            }
        }

        return blanks;
    }

    /**
     * Each jig starts from BeanCopierUtil.copy of the shared cam-level blank, so cam fields carry
     * over while the jig's specification, material, user material, color and bar dimensions
     * override them.
     */
    private void extractedBarStock(List<Blank> blanks, Blank blank, List<OrderCamJig> camJigs, String enlargeScale) {
        for (OrderCamJig camJig : camJigs) {
            Blank pagerBlank = BeanCopierUtil.copy(blank, Blank.class);
            FactoryEmbryopieceBarStockResp barStock = JSON.parseObject(camJig.getConfigJson(), Embryopiece.BarStock.class).toCloudResp();

            pagerBlank.setSpecification(camJig.getSpecification());
            pagerBlank.setMaterial(camJig.getSysMaterialName());
            pagerBlank.setUserMaterialId(camJig.getUserMaterialId());
            pagerBlank.setColorId(colorRepository.getByName(camJig.getColorName()).getId());

            pagerBlank.setHeight((BigDecimal) barStock.getThickness());
            pagerBlank.setDiameter((BigDecimal) barStock.getDiameter());
            pagerBlank.setHoleDiameter((BigDecimal) barStock.getHoleDiameter());
            pagerBlank.setEnlargeScale(enlargeScale);
            blanks.add(pagerBlank);
        }
    }

    /**
     * Mirrors extractedBarStock for porcelain cubes, also computing each copy's volume from its
     * own jig dimensions and defaulting a missing hardness to 5700.
     */
    private void extractedPorcelainCube(List<Blank> blanks, Blank blank, List<OrderCamJig> camJigs, String enlargeScale) {
        for (OrderCamJig camJig : camJigs) {
            Blank cubeBlank = BeanCopierUtil.copy(blank, Blank.class);
            FactoryEmbryopiecePorcelainCubeResp porcelainCube = JSON.parseObject(camJig.getConfigJson(), Embryopiece.PorcelainCube.class).toCloudResp();
            cubeBlank.setSpecification(camJig.getSpecification());
            cubeBlank.setMaterial(camJig.getSysMaterialName());
            cubeBlank.setUserMaterialId(camJig.getUserMaterialId());
            cubeBlank.setColorId(colorRepository.getByName(camJig.getColorName()).getId());

            cubeBlank.setLength((BigDecimal) porcelainCube.getLngth());
            cubeBlank.setWidth((BigDecimal) porcelainCube.getWidth());
            cubeBlank.setHeight((BigDecimal) porcelainCube.getThickness());
            // The volume is recomputed per jig, so copies from one cam can differ, for example
            // 40x20x15 gives 12000 while 30x20x15 gives 9000.
            cubeBlank.setVolume(cubeBlank.getLength().multiply(cubeBlank.getWidth()).multiply(cubeBlank.getHeight()));
            cubeBlank.setHardness(porcelainCube.getHardness() != null ? Integer.parseInt(porcelainCube.getHardness().toString()) : 5700);
            cubeBlank.setEnlargeScale(enlargeScale);
            blanks.add(cubeBlank);
        }
    }

}
