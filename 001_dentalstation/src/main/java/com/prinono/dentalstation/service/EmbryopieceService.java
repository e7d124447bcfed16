/*
 * Declares Embryopiece handling. It converts a stored config JSON into an EmbryopieceDto, with an
 * optional colour-scheme summary driven by the Boolean flag, and derives CAD link data. It
 * resolves the SysEmbryopiece for an OrderCam or an OrderCamJig together with a Blank. It also
 * builds the round, porcelain-cube and bar-stock config JSON strings from dimensions. The extract
 * methods return void and take a caller-supplied result list, so one list can be passed through
 * the round-cake, porcelain-cube and bar-stock variants in turn.
 */
package com.prinono.dentalstation.service;

import com.prinono.dentalstation.entity.dto.blank.Embryopiece;
import com.prinono.dentalstation.entity.dto.blank.EmbryopieceDto;
import com.prinono.dentalstation.entity.entity.mongo.Blank;
import com.prinono.dentalstation.entity.entity.mongo.Color;
import com.prinono.dentalstation.entity.entity.mongo.OrderCam;
import com.prinono.dentalstation.entity.entity.mongo.OrderCamJig;
import com.prinono.dentalstation.entity.entity.mongo.UserMaterial;
import com.prinono.dentalstation.entity.entity.mongo.UserMaterialSpecification;
import com.prinono.dentalstation.entity.entity.sys.SysEmbryopiece;
import com.prinono.dentalstation.entity.request.AddCamSysEmbryopieceReq;
import com.prinono.dentalstation.entity.response.StrategyMachineShapeMaterialResp;

import java.math.BigDecimal;
import java.util.List;

public interface EmbryopieceService {

    // 将旧json转成新的embryopiece
    void configJsonToEmbryopiece(EmbryopieceDto embryopiece, Boolean generateSummary);

    // 计算CadLinkParam、needProcess
    void generateCadLink(EmbryopieceDto embryopiece);

    // 生成颜色方案总结
    void colorschemeJsonToColorschemeSummary(EmbryopieceDto embryopiece, String materialId);

    /**
     * 获取订单的cam的坯料参数
     * 如果返回的为空代表当前不满足条件，请通过 orderLog 剔除（正常来说不会为空，关联的material为空会导致order状态不为未选坯料）
     * 1、涂层的材料，不能被获取，需要通过 无尽 回传的blank调整
     * 2、当没有所需材料对应规格并且不支持追加材料规格的时候，返回一个默认的blank
     */
    SysEmbryopiece getSysEmbryopiece(OrderCam orderCam, Blank blank);
    /**
     * Same resolution as getSysEmbryopiece, but driven by an OrderCamJig instead of an OrderCam.
     */
    SysEmbryopiece getSysEmbryopieceByJig(OrderCamJig orderCamJig, Blank blank);

    /**
     * 获取CAM云所有的坯料库，返回的结果不支持追加的输据规格为null
     */
    List<SysEmbryopiece> camCloud();

    /**
     * 从材料的规格中选择数据
     */
    void roundCakeExtracted(List<SysEmbryopiece> result, UserMaterial material, List<UserMaterialSpecification> specs);
    void porcelainCubeExtracted(List<SysEmbryopiece> result, UserMaterial material, List<UserMaterialSpecification> specs);
    /**
     * Unlike the round-cake and porcelain-cube variants, the bar-stock one takes no UserMaterial,
     * only the specifications.
     */
    void barStokExtracted(List<SysEmbryopiece> result, List<UserMaterialSpecification> specs);

    /**
     * The deprecated ForCam variants keep the same parameters as their non-ForCam counterparts.
     */
    @Deprecated
    void porcelainCubeExtractedForCam(List<SysEmbryopiece> result, UserMaterial material, List<UserMaterialSpecification> specs);
    @Deprecated
    void barStokExtractedForCam(List<SysEmbryopiece> result, List<UserMaterialSpecification> specs);

    @Deprecated
    SysEmbryopiece getPorcelainCube(UserMaterial material, UserMaterialSpecification spec);

    String getConfigJsonByBlank(Blank blank, UserMaterial userMaterial);

    /**
     * Dimensions are BigDecimal, while flags such as isFixed and isYang are boxed Booleans and so
     * may be passed as null.
     */
    String getRoundJson(BigDecimal diameter, BigDecimal height, Boolean isFixed, String fixedAngle, Boolean isYang, String meshCorrect, String shape, String material, Integer type);

    String getPorcelainCubeJson(BigDecimal width, BigDecimal height, BigDecimal thickness, Integer hole, String topMesh, Boolean isFixed, String shape, String bottomMesh, String fixedAngle);

    String getBarStockJson(BigDecimal diameter, BigDecimal length, BigDecimal holePosition, String material);

    void roundCakeIsNotEnlargeScaleByBlank(Blank blank, Embryopiece.RoundCake roundCake);

    /**
     * Builds the request for adding a round blank from a material, diameter, height, strategy
     * shape and colour.
     */
    AddCamSysEmbryopieceReq getAddCamRoundReq(UserMaterial userMaterial, BigDecimal diameter, BigDecimal height, StrategyMachineShapeMaterialResp strategyShape, Color color);
}
