/*
 * Stores and queries OrderModel records in MongoDB (scans, CAD crowns, temp files, margin-line
 * JSON, gum and base models belonging to orders) and turns them into LocalFileDto transfer
 * descriptors for localFileService. Reads and updates go through the inherited lambdaQuery and
 * lambdaUpdate builders. Hard deletes, the weight search and the counter lookup use MongoTemplate
 * directly. The build* methods copy the order onto a new model, clear its id and fill
 * type-specific fields, but leave saving to the caller. Download paths first call isUseScanFile to
 * choose between the newest raw scan and the ME design file pair. CAD models get recommendHeight
 * as height times the material enlarge scale, and camArea from getCamArea.
 */
package com.prinono.dentalstation.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.anwen.mongo.model.PageResult;
import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.dentalstation.entity.dto.CadStyleUnitCacheDto;
import com.prinono.dentalstation.entity.dto.CamModelDto;
import com.prinono.dentalstation.entity.dto.DentureCadModelDto;
import com.prinono.dentalstation.entity.dto.LocalFileDto;
import com.prinono.dentalstation.entity.dto.ModelListRecordDto;
import com.prinono.dentalstation.entity.dto.OrderModelDto;
import com.prinono.dentalstation.entity.dto.SaveModelForNewCamDto;
import com.prinono.dentalstation.entity.dto.upload.CadUploadFileDto;
import com.prinono.dentalstation.entity.entity.mongo.AutoCleanConfig;
import com.prinono.dentalstation.entity.entity.mongo.Order;
import com.prinono.dentalstation.entity.entity.mongo.OrderCamNcFile;
import com.prinono.dentalstation.entity.entity.mongo.OrderModel;
import com.prinono.dentalstation.entity.entity.mongo.OrderScanner;
import com.prinono.dentalstation.entity.entity.mongo.OrderStoragePathConfig;
import com.prinono.dentalstation.entity.entity.mongo.StyleUnit;
import com.prinono.dentalstation.entity.entity.mongo.UserMaterial;
import com.prinono.dentalstation.entity.enums.DefaultColCheckEnum;
import com.prinono.dentalstation.entity.enums.DentureCadModelTypeEnum;
import com.prinono.dentalstation.entity.enums.ModelTypeEnum;
import com.prinono.dentalstation.entity.enums.OrderTypeEnum;
import com.prinono.dentalstation.entity.enums.ToothEnum;
import com.prinono.dentalstation.entity.request.AddOrderModelForNewCam;
import com.prinono.dentalstation.entity.request.AllModelDownloadReq;
import com.prinono.dentalstation.entity.request.CadModelDownloadReq;
import com.prinono.dentalstation.entity.request.JudgeCadModelMd5Req;
import com.prinono.dentalstation.entity.request.ModelDownloadForAiCadReq;
import com.prinono.dentalstation.entity.request.ModelDownloadForCadReq;
import com.prinono.dentalstation.entity.request.ModelDownloadReq;
import com.prinono.dentalstation.entity.request.ModelWeighingFindReq;
import com.prinono.dentalstation.entity.request.OrderModelDownloadReq;
import com.prinono.dentalstation.entity.request.SaveCadModelForNewCamReq;
import com.prinono.dentalstation.entity.request.UpdateAutoCamModelReq;
import com.prinono.dentalstation.entity.request.UpdateCadModelReq;
import com.prinono.dentalstation.entity.request.UpdateCadModelScreenshotsReq;
import com.prinono.dentalstation.entity.request.UpdateCamStyleTypeReq;
import com.prinono.dentalstation.entity.request.UpdateIntegratedModelReq;
import com.prinono.dentalstation.entity.response.DentureCadIntegratedModelRes;
import com.prinono.dentalstation.entity.response.ModelExportResp;
import com.prinono.dentalstation.entity.response.ModelWeightDto;
import com.prinono.dentalstation.entity.response.SaveModelForNewCamRes;
import com.prinono.dentalstation.frame.config.MinioConfig;
import com.prinono.dentalstation.frame.minio.MinioService;
import com.prinono.dentalstation.frame.model.GlobalException;
import com.prinono.dentalstation.frame.model.PageQuery;
import com.prinono.dentalstation.frame.model.StateCode;
import com.prinono.dentalstation.frame.sqlite.SqliteFactory;
import com.prinono.dentalstation.service.AutoCleanConfigService;
import com.prinono.dentalstation.service.CloudPathService;
import com.prinono.dentalstation.service.LocalFileService;
import com.prinono.dentalstation.service.OrderCadService;
import com.prinono.dentalstation.service.OrderCamDetailService;
import com.prinono.dentalstation.service.OrderModelService;
import com.prinono.dentalstation.service.OrderScannerService;
import com.prinono.dentalstation.service.OrderService;
import com.prinono.dentalstation.service.ServerDynamicConfigService;
import com.prinono.dentalstation.service.UserMaterialService;
import com.prinono.dentalstation.util.BeanCopierUtil;
import com.prinono.dentalstation.util.DataUtils;
import com.prinono.dentalstation.util.DateUtil;
import com.prinono.dentalstation.util.FieldSelectorUtils;
import com.prinono.dentalstation.util.FileUtil;
import com.prinono.dentalstation.util.LocalFileUtil;
import com.prinono.dentalstation.util.MathUtil;
import com.prinono.dentalstation.util.ParamConversionUtil;
import com.prinono.dentalstation.util.PathUtil;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.bson.Document;
import org.bson.types.Decimal128;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationOperation;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;
import org.springframework.data.mongodb.core.aggregation.TypedAggregation;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

/**
 * Spring service over the OrderModel collection; it also reaches order, material, scanner, CAD and
 * CAM services to enrich or validate model data.
 */
@Slf4j
@Service
public class OrderModelServiceImpl extends ServiceImpl<OrderModel> implements OrderModelService {

    @Autowired
    private LocalFileService localFileService;
    @Autowired
    private MongoTemplate mongoTemplate;
    @Autowired
    private OrderService orderService;
    @Autowired
    private UserMaterialService userMaterialService;
    @Autowired
    private OrderScannerService orderScannerService;
    @Autowired
    private OrderCadService orderCadService;
    @Autowired
    private AutoCleanConfigService autoCleanConfigService;
    /**
     * Used to remove stored objects by their path, always asynchronously here.
     */
    @Autowired
    private MinioService minioService;
    @Autowired
    private ServerDynamicConfigService serverDynamicConfigService;
    @Autowired
    private CloudPathService cloudPathService;
    @Autowired
    private MinioConfig minioConfig;
    @Autowired
    private OrderCamDetailService orderCamDetailService;

    /**
     * Record types that clearByOrderId hard-deletes and whose storage paths getNeedDeletePathList
     * returns, so a caller can free storage before removing the records.
     */
    private final List<Integer> deleteType = Arrays.asList(ModelTypeEnum.SCAN_MODEL.code, ModelTypeEnum.SCAN_ORAL.code, ModelTypeEnum.CAD_TEMP.code,
            ModelTypeEnum.ME_REPAIR_DESIGN.code, ModelTypeEnum.ME_REPAIR_NO_DESIGN.code, ModelTypeEnum.ME_DIE_SPLIT.code, ModelTypeEnum.SCAN_RESULT.code,
            ModelTypeEnum.CAD_CAM_TEMP.code, ModelTypeEnum.EXO_CAD_TEMP.code);

    /**
     * Density used by updateModelWeight when the linked material has none.
     */
    private final BigDecimal defaultDensity = new BigDecimal("5.5");

    /**
     * Backfills recommendHeight for CAD models that have none: Zirconia models get height times
     * 1.25 (8.00 becomes 10.0000), every other material keeps its height unchanged.
     */
    @Override
    public void initCadModelRecommendHeight() {
        List<OrderModel> list = lambdaQuery().eq(OrderModel::getType, ModelTypeEnum.CAD_MODEL.code).eq(OrderModel::getRecommendHeight, null).list();
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        for (OrderModel orderModel : list) {
            // Models without a height or a material name are skipped, because the multiplication
            // needs the height and the material name picks the factor.
            if (orderModel.getCadModelHeight() == null || !StringUtils.hasText(orderModel.getMaterialName())) {
                continue;
            }
            BigDecimal recommendHeight;
            if ("Zirconia".equals(orderModel.getMaterialName())) {
                recommendHeight = orderModel.getCadModelHeight().multiply(new BigDecimal("1.25"));
            } else {
                recommendHeight = orderModel.getCadModelHeight();
            }

            // A fresh object carrying only the id and the new height is passed to updateById
            // instead of the loaded document.
            OrderModel update = new OrderModel();
            update.setId(orderModel.getId());
            update.setRecommendHeight(recommendHeight);
            updateById(update);
        }
    }

    /**
     * Returns an empty list without querying when no model ids are given; otherwise it loads the
     * models and lets localFileService build the CAM download descriptors for the workspace.
     */
    @Override
    public List<LocalFileDto> camModelDownloadFile(OrderModelDownloadReq req) {
        if (ObjectUtils.isEmpty(req.getFileModelIds())) {
            return new ArrayList<>();
        }
        List<OrderModel> orderModels = getByIds(req.getFileModelIds());
        return localFileService.camModelDownloadFiles(orderModels, req.getWorkspace());
    }

    /**
     * Saves one scan record and returns the id that save assigned; batch is set equal to
     * gmtCreate, so the file forms its own batch.
     */
    @Override
    public String saveScanModel(Order order, String filename, String cachePath, String uniqueId, Integer type) {
        OrderModel orderModel = new OrderModel();
        orderModel.setOrderId(order.getId());
        orderModel.setName(filename);
        orderModel.setCachePath(cachePath);
        orderModel.setUniqueId(uniqueId);
        orderModel.setGmtCreate(DateUtil.nowByStamp());
        orderModel.setBatch(orderModel.getGmtCreate());
        orderModel.setType(type);
        save(orderModel);
        return orderModel.getId();
    }

    /**
     * Like saveScanModel but always typed SCAN_ORAL, marked encrypted, and storing the given key
     * and hw value for later decryption.
     */
    @Override
    public String saveIntraoralModel(Order order, String filename, String cachePath, String uuid, String hw, String encryptionKey) {
        OrderModel orderModel = new OrderModel();
        orderModel.setOrderId(order.getId());
        orderModel.setName(filename);
        orderModel.setCachePath(cachePath);
        orderModel.setUniqueId(uuid);
        orderModel.setGmtCreate(DateUtil.nowByStamp());
        orderModel.setBatch(orderModel.getGmtCreate());
        orderModel.setType(ModelTypeEnum.SCAN_ORAL.code);
        orderModel.setIntraoralHw(hw);
        orderModel.setEncryptionKey(encryptionKey);
        orderModel.setIsEncrypt(true);
        save(orderModel);
        return orderModel.getId();
    }

    /**
     * Fills in storage path and size after an upload; matches on order id plus uniqueId rather
     * than on the record id, so every record sharing both values is updated.
     */
    @Override
    public void updateModel(String orderId, String uuid, String ossPath, Long fileSize) {
        lambdaUpdate().set(OrderModel::getPath, ossPath).set(OrderModel::getSize, fileSize)
                .eq(OrderModel::getOrderId, orderId).eq(OrderModel::getUniqueId, uuid).update();
    }

    @Override
    public void updateModelById(String modelId, String ossPath, Long fileSize) {
        lambdaUpdate().set(OrderModel::getPath, ossPath).set(OrderModel::getSize, fileSize)
                .eq(OrderModel::getId, modelId).update();
    }

    /**
     * Builds the file list for a CAD session: scan files first, then margin line and gum model,
     * then at most one template chosen by cadType. A null cadType stops after the scan files, 5
     * adds the denture template, 0, 1 and 2 map to CAD_CAM_TEMP, CAD_TEMP and EXO_CAD_TEMP, and
     * any other value adds nothing.
     */
    @Override
    public List<LocalFileDto> getOrderModelForCad(ModelDownloadForCadReq req) {
        Order order = orderService.getById(req.getOrderId());
        List<LocalFileDto> list = getScanFiles(req.getOrderId(), req.getWorkspace(), req.getList());
        //边缘线模型
        marginLineFile(req, list, order);
        if (req.getCadType() == null) {
            return list;
        }

        // The denture template comes from its own localFileService lookup, so the type query below
        // is skipped.
        if (req.getCadType() == 5) {
            list.add(localFileService.dentureCadTempDownload(req.getOrderId(), req.getWorkspace(), req.getList()));
            return list;
        }

        ModelTypeEnum cadTempType = null;
        if (req.getCadType() == 0) {
            cadTempType = ModelTypeEnum.CAD_CAM_TEMP;
        } else if (req.getCadType() == 1) {
            cadTempType = ModelTypeEnum.CAD_TEMP;
        } else if (req.getCadType() == 2) {
            cadTempType = ModelTypeEnum.EXO_CAD_TEMP;
        }
        if (cadTempType == null) {
            return list;
        }
        // Only the newest template of the chosen type is downloaded; a missing template is not an
        // error here, unlike getOrderModelForAiCadEdit.
        OrderModel cadTemp = lambdaQuery().eq(OrderModel::getOrderId, req.getOrderId()).eq(OrderModel::getType, cadTempType.code)
                .orderByDesc(OrderModel::getGmtCreate).one();
        if (cadTemp == null) {
            return list;
        }
        // The order folder comes from the request's storage path configuration, so the template
        // lands in the same folder layout as the other files.
        String orderFolderPath = FieldSelectorUtils.getOrderFolderPath(req.getList(), order);
        list.add(localFileService.cadTempDownload(cadTemp, req.getWorkspace(),orderFolderPath));
        return list;
    }

    /**
     * Gathers AI CAD inputs into one folder, scanSource, ending in UP_SourceFile under the order's
     * CAD work path. With a raw scan, the newest scan is unzipped there. Otherwise each ME design
     * file is moved there under its own file name, so a local path ending in x/abc.stl becomes
     * scanSource + "/abc.stl". The first margin-line JSON returned, if any, is placed beside them
     * the same way.
     */
    @Override
    public List<LocalFileDto> getOrderModelForAiCad(ModelDownloadForAiCadReq req) {
        Order order = orderService.getOrderById(req.getOrderId());
        List<LocalFileDto> list = new ArrayList<>();
        String scanSource = PathUtil.cadWorkPath(req.getWorkspace(),req.getOrderId(),order.getLabOrderNum()) + "UP_SourceFile";
        // The same branch choice as getScanFiles, but the files are redirected into scanSource
        // instead of the default workspace layout.
        if (isUseScanFile(req.getOrderId())) {
            OrderModel scanModel = lambdaQuery().eq(OrderModel::getOrderId, req.getOrderId())
                    .in(OrderModel::getType, Arrays.asList(ModelTypeEnum.SCAN_MODEL.code, ModelTypeEnum.SCAN_ORAL.code))
                    .orderByDesc(OrderModel::getGmtCreate).one();
            if (scanModel == null) {
                throw GlobalException.except(StateCode.DESIGN_NO_FILE);
            }
            LocalFileDto scanFile = localFileService.scanDownloadFile(scanModel, req.getWorkspace(), null);
            scanFile.setZipTarget(scanSource);
            list.add(scanFile);
        }
        else {
            List<OrderModel> meModelList = lambdaQuery().eq(OrderModel::getOrderId, req.getOrderId())
                    .in(OrderModel::getType, Arrays.asList(ModelTypeEnum.ME_REPAIR_DESIGN.code, ModelTypeEnum.SCAN_RESULT.code))
                    .list();
            // The ME branch needs at least two ME_REPAIR_DESIGN or SCAN_RESULT records; zero or
            // one raises DESIGN_NO_FILE.
            if (CollectionUtils.isEmpty(meModelList) || meModelList.size() < 2) {
                throw GlobalException.except(StateCode.DESIGN_NO_FILE);
            }
            for (OrderModel meModel : meModelList) {
                LocalFileDto meFile = localFileService.commonModelDownload(req.getWorkspace(), meModel, null);
                String filename = new File(meFile.getLocalPath()).getName();
                meFile.setLocalPath(scanSource+"/"+filename);
                list.add(meFile);
            }
        }
        List<OrderModel> models = lambdaQuery().eq(OrderModel::getOrderId, req.getOrderId()).eq(OrderModel::getType, ModelTypeEnum.MARGIN_LINE_JSON.code).list();
        if (models.isEmpty()) {
            return list;
        }
        // The query has no sort, so whichever margin-line record the database returns first is
        // used.
        LocalFileDto marginJson = localFileService.commonModelDownload(req.getWorkspace(), models.getFirst(), null);
        String filename = new File(marginJson.getLocalPath()).getName();
        marginJson.setLocalPath(scanSource+"/"+filename);
        list.add(marginJson);
        return list;
    }

    /**
     * Scan files plus the newest AI_CAD_TEMP record; unlike the plain CAD path, a missing template
     * raises NO_TEMP_FILE.
     */
    @Override
    public List<LocalFileDto> getOrderModelForAiCadEdit(ModelDownloadForAiCadReq req) {
        List<LocalFileDto> localFiles = getScanFiles(req.getOrderId(), req.getWorkspace(), req.getList());
        OrderModel cadTemp = lambdaQuery().eq(OrderModel::getOrderId, req.getOrderId()).eq(OrderModel::getType, ModelTypeEnum.AI_CAD_TEMP.code)
                .orderByDesc(OrderModel::getGmtCreate).one();
        if (cadTemp == null) {
            throw GlobalException.except(StateCode.NO_TEMP_FILE);
        }
        Order order = orderService.getById(req.getOrderId());
        String orderFolderPath = FieldSelectorUtils.getOrderFolderPath(req.getList(), order);
        localFiles.add(localFileService.cadTempDownload(cadTemp, req.getWorkspace(),orderFolderPath));
        return localFiles;
    }

    /**
     * Returns a one-element list with the newest raw scan, or every ME_REPAIR_DESIGN and
     * SCAN_RESULT record. In the scan branch, isUseScanFile has already seen a raw scan as the
     * newest candidate, so the lookup finds a record.
     */
    @Override
    public List<OrderModel> getScanModels(String orderId) {
        if (isUseScanFile(orderId)) {
            OrderModel scanModel = lambdaQuery().eq(OrderModel::getOrderId, orderId)
                    .in(OrderModel::getType, Arrays.asList(ModelTypeEnum.SCAN_MODEL.code, ModelTypeEnum.SCAN_ORAL.code))
                    .orderByDesc(OrderModel::getGmtCreate).one();
            return List.of(scanModel);
        }
        else {
            return lambdaQuery().eq(OrderModel::getOrderId, orderId)
                    .in(OrderModel::getType, Arrays.asList(ModelTypeEnum.ME_REPAIR_DESIGN.code, ModelTypeEnum.SCAN_RESULT.code))
                    .list();
        }
    }

    /**
     * Same branch choice as getScanModels, but the result is download descriptors built with the
     * caller's storage configuration, and a missing or incomplete source raises DESIGN_NO_FILE.
     */
    private List<LocalFileDto> getScanFiles(String orderId, String workspace, List<OrderStoragePathConfig> configList) {
        List<LocalFileDto> list = new ArrayList<>();
        if (isUseScanFile(orderId)) {
            OrderModel scanModel = lambdaQuery().eq(OrderModel::getOrderId, orderId)
                    .in(OrderModel::getType, Arrays.asList(ModelTypeEnum.SCAN_MODEL.code, ModelTypeEnum.SCAN_ORAL.code))
                    .orderByDesc(OrderModel::getGmtCreate).one();
            if (scanModel == null) {
                throw GlobalException.except(StateCode.DESIGN_NO_FILE);
            }
            list.add(localFileService.scanDownloadFile(scanModel, workspace,configList));
        }
        else {
            List<OrderModel> meModelList = lambdaQuery().eq(OrderModel::getOrderId, orderId)
                    .in(OrderModel::getType, Arrays.asList(ModelTypeEnum.ME_REPAIR_DESIGN.code, ModelTypeEnum.SCAN_RESULT.code))
                    .list();
            if (CollectionUtils.isEmpty(meModelList) || meModelList.size() < 2) {
                throw GlobalException.except(StateCode.DESIGN_NO_FILE);
            }
            for (OrderModel meModel : meModelList) {
                list.add(localFileService.commonModelDownload(workspace, meModel,configList));
            }
        }
        return list;
    }

    /**
     * Adds the newest non-deleted margin-line JSON and gum model for the order. The margin line is
     * written into the first scan descriptor's unzip folder as MarginLine.json. The gum model is
     * fetched as a zip and unzipped into a new gum output folder named after the current time
     * stamp.
     */
    private void marginLineFile(ModelDownloadForCadReq req, List<LocalFileDto> list, Order order) {
        OrderModel marginLineModel = lambdaQuery().eq(OrderModel::getOrderId, req.getOrderId())
                .eq(OrderModel::getType, ModelTypeEnum.MARGIN_LINE_JSON.code)
                .eq(OrderModel::getIsDelete, false)
                .orderByDesc(OrderModel::getGmtCreate).one();
        if (marginLineModel != null) {
            LocalFileDto localFileDto = localFileService.commonModelDownload(req.getWorkspace(), marginLineModel, req.getList());
            // Relies on list having at least one entry; the caller guarantees it through
            // getScanFiles.
            localFileDto.setLocalPath(list.getFirst().getZipTarget() + "/MarginLine.json");
            list.add(localFileDto);
        }

        OrderModel gumModel = lambdaQuery().eq(OrderModel::getOrderId, req.getOrderId()).eq(OrderModel::getType, ModelTypeEnum.GUM_MODEL.code)
                .eq(OrderModel::getIsDelete, false)
                .orderByDesc(OrderModel::getGmtCreate).one();
        if (gumModel != null) {
            LocalFileDto localFileDto = localFileService.commonModelDownload(req.getWorkspace(), gumModel, req.getList());
            localFileDto.setNeedZip(LocalFileUtil.NEED_UNZIP);
            String gumOutputPath = PathUtil.getGumOutputPath(req.getWorkspace(), req.getOrderId(), order.getLabOrderNum(), String.valueOf(DateUtil.nowByStamp()));
            // Drops the last character of the gum output path (its trailing separator): for
            // w/gum/123/ the zip is w/gum/123.zip and the unzip target is w/gum/123.
            localFileDto.setLocalPath(gumOutputPath.substring(0,gumOutputPath.length() -1) + ".zip");
            localFileDto.setZipTarget(gumOutputPath.substring(0,gumOutputPath.length() - 1));
            list.add(localFileDto);
        }
    }

    /**
     * True only when the newest record among SCAN_MODEL, SCAN_ORAL and ME_REPAIR_DESIGN is a raw
     * scan. When there is no such record it returns false, so callers take the ME branch and fail
     * there if fewer than two design files exist.
     */
    private boolean isUseScanFile(String orderId) {
        OrderModel orderModel = lambdaQuery().eq(OrderModel::getOrderId, orderId)
                .in(OrderModel::getType, Arrays.asList(ModelTypeEnum.SCAN_MODEL.code, ModelTypeEnum.SCAN_ORAL.code, ModelTypeEnum.ME_REPAIR_DESIGN.code))
                .orderByDesc(OrderModel::getGmtCreate).one();
        return orderModel != null && (ModelTypeEnum.SCAN_MODEL.code == orderModel.getType() ||
                ModelTypeEnum.SCAN_ORAL.code == orderModel.getType());
    }

    @Override
    public OrderModel getByUniqueId(String uniqueId) {
        return lambdaQuery().eq(OrderModel::getUniqueId, uniqueId).one();
    }

    /**
     * Applies a task result JSON to one model. cadModelPath is checked after cadTempPath, so when
     * both are present the model path wins: {"cadTempPath":"a","cadModelPath":"b"} stores "b".
     * Either key also stores fileSize. cadSimplePath sets the picture and cadPicPath sets the
     * screenshots.
     */
    @Override
    public void updateCadModel(String id, String taskContent, Long fileSize) {
        OrderModel update = new OrderModel();
        update.setId(id);
        JSONObject json = JSON.parseObject(taskContent);
        if (json.getString("cadTempPath") != null) {
            update.setPath(json.getString("cadTempPath"));
            update.setSize(fileSize);
        }
        if (json.getString("cadModelPath") != null) {
            update.setPath(json.getString("cadModelPath"));
            update.setSize(fileSize);
        }

        if (json.getString("cadSimplePath") != null) {
            update.setCadModelPic(json.getString("cadSimplePath"));
        }
        if (json.getString("cadPicPath") != null) {
            update.setCadModelScreenshots(json.getString("cadPicPath"));
        }
        // Skips the write when the JSON carried none of the four keys.
        if (update.getPath() != null || update.getCadModelPic() != null || update.getCadModelScreenshots() != null) {
            updateById(update);
        }
    }

    /**
     * Non-deleted models of one order, of every type.
     */
    @Override
    public List<OrderModel> getByOrderId(String orderId) {
        return lambdaQuery().eq(OrderModel::getOrderId, orderId)
                .eq(OrderModel::getIsDelete, false).list();
    }

    /**
     * Like getByOrderId but limited to records that have a storage path, since an export needs
     * something to fetch.
     */
    @Override
    public List<OrderModel> getByOrderIdForLocalExport(String orderId) {
        return lambdaQuery().eq(OrderModel::getOrderId, orderId)
                .ne(OrderModel::getPath, null)
                .eq(OrderModel::getIsDelete, false).list();
    }

    /**
     * Non-deleted CAD models that have a stored path, newest first.
     */
    @Override
    public List<OrderModel> getCadModel(String orderId) {
        return lambdaQuery().eq(OrderModel::getOrderId, orderId).eq(OrderModel::getType, ModelTypeEnum.CAD_MODEL.code)
                .ne(OrderModel::getPath, null)
                .eq(OrderModel::getIsDelete, false)
                .orderByDesc(OrderModel::getGmtCreate)
                .list();
    }

    @Override
    public List<OrderModel> getCadModelByOrderIds(Collection<String> orderIds) {
        return lambdaQuery().in(OrderModel::getOrderId, orderIds).eq(OrderModel::getType, ModelTypeEnum.CAD_MODEL.code)
                .ne(OrderModel::getPath, null)
                .eq(OrderModel::getIsDelete, false)
                .list();
    }

    /**
     * Loads the order's non-deleted models of the listed types and appends the newest margin line,
     * then copies them to DTOs. Display flags are set next, then scan DTOs are renamed. Exo scan
     * data is applied last, so its path and size override whatever the copy carried.
     */
    @Override
    public List<OrderModelDto> getDistinctOrderListByOrderId(String orderId) {
        List<Integer> types = Arrays.asList(ModelTypeEnum.SCAN_MODEL.code, ModelTypeEnum.SCAN_ORAL.code,
                ModelTypeEnum.CAD_MODEL.code, ModelTypeEnum.AI_CAD_UNCONFIRMED.code, ModelTypeEnum.ME_REPAIR_DESIGN.code,
                ModelTypeEnum.ME_REPAIR_NO_DESIGN.code, ModelTypeEnum.ME_DIE_SPLIT.code, ModelTypeEnum.GEN_BASE.code,
                ModelTypeEnum.FINISHED_TEETH.code, ModelTypeEnum.GUM_MODEL.code, ModelTypeEnum.OTHER_DENTURE_CAD_TEETH.code);
        List<OrderModel> list = lambdaQuery().eq(OrderModel::getOrderId, orderId)
                .in(OrderModel::getType, new ArrayList<>(types))
                .eq(OrderModel::getIsDelete, false).list();

        OrderModel marginLineModel = lambdaQuery().eq(OrderModel::getOrderId, orderId).eq(OrderModel::getType, ModelTypeEnum.MARGIN_LINE_JSON.code)
                .eq(OrderModel::getIsDelete, false)
                .orderByDesc(OrderModel::getGmtCreate).one();
        if (marginLineModel != null) {
            list.add(marginLineModel);
        }
        List<OrderModelDto> modelList = BeanCopierUtil.copyList(list, OrderModelDto.class);
        setOrderModelDisplay(modelList);
        setScanModelName(orderId, modelList);
        setExoScanModel(orderId, modelList);
        return modelList;
    }

    /**
     * Only when the order has raw scan DTOs, the last started CAD type is 2, and the scanner
     * record holds an exo scan file. Then every scan DTO's path and size are replaced with the
     * scanner's exo file and size.
     */
    private void setExoScanModel(String orderId, List<OrderModelDto> modelList) {
        List<OrderModelDto> scanModels = modelList.stream().filter(m -> m.getType() == ModelTypeEnum.SCAN_MODEL.code || m.getType() == ModelTypeEnum.SCAN_ORAL.code).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(scanModels)) {
            return;
        }
        Integer cadType = orderCadService.lastStartCadType(orderId);
        if (cadType == null || cadType != 2) {
            return;
        }
        OrderScanner scanner = orderScannerService.getScannerByOrderId(orderId);
        if (scanner == null || !StringUtils.hasText(scanner.getExoScanFile())) {
            return;
        }
        for (OrderModelDto scanModel : scanModels) {
            scanModel.setPath(scanner.getExoScanFile());
            scanModel.setSize(scanner.getExoScanFileSize());
        }
    }

    /**
     * CAD_MODEL and OTHER_DENTURE_CAD_TEETH entries are always shown. Any other entry is shown
     * only if its type equals the type of the newest scan-source entry. With SCAN_MODEL at time 10
     * and ME_REPAIR_DESIGN at time 20, all ME_REPAIR_DESIGN entries show, while scans, gum, base
     * and margin-line entries are hidden.
     */
    private void setOrderModelDisplay(List<OrderModelDto> modelList) {
        Set<Integer> scanSourceTypes = new HashSet<>(Arrays.asList(ModelTypeEnum.SCAN_MODEL.code, ModelTypeEnum.SCAN_ORAL.code, ModelTypeEnum.ME_REPAIR_DESIGN.code));
        OrderModelDto newestScanSource = modelList.stream()
                .filter(m -> scanSourceTypes.contains(m.getType()))
                .max(Comparator.comparing(OrderModel::getGmtCreate))
                .orElse(null);
        for (OrderModelDto orderModelDto : modelList) {
            if (orderModelDto.getType() == ModelTypeEnum.CAD_MODEL.code || orderModelDto.getType() == ModelTypeEnum.OTHER_DENTURE_CAD_TEETH.code) {
                orderModelDto.setDisplay(true);
            }
            else {
                orderModelDto.setDisplay(newestScanSource != null && newestScanSource.getType().equals(orderModelDto.getType()));
            }
        }
    }

    /**
     * Raw scan DTOs get the name getScanModelName(order) + ".zip", so every scan of the order
     * shares one display name.
     */
    private void setScanModelName(String orderId, List<OrderModelDto> list) {
        Order order = orderService.getById(orderId);
        for (OrderModel orderModel : list) {
            if (orderModel.getType() == ModelTypeEnum.SCAN_MODEL.code || orderModel.getType() == ModelTypeEnum.SCAN_ORAL.code) {
                orderModel.setName(getScanModelName(order) + ".zip");
            }
        }
    }

    /**
     * Sets the same redo flag on all listed models in one update.
     */
    @Override
    public void updateRedoModel(List<String> ids, Integer redoModel) {
        lambdaUpdate().set(OrderModel::getRedoModel, redoModel).in(OrderModel::getId, new ArrayList<>(ids)).update();
    }

    /**
     * Saves each model as a new standalone CAD model. The id is cleared so save inserts, and order
     * id and order number are set to "-1". Enlarge scales are fetched once for all distinct
     * material ids. recommendHeight is height times scale, e.g. 6.5 × 1.2000 = 7.80000, or the
     * height alone with scale "1.0000" when the material has no entry. Returns the new ids in
     * input order.
     */
    @Override
    public List<String> saveCadModel(List<OrderModel> orderModels) {
        List<String> modelIds = new ArrayList<>();

        Set<String> userMaterialIds = orderModels.stream().map(OrderModel::getUserMaterialId).collect(Collectors.toSet());
        Map<String, String> enlargeMap = userMaterialService.getEnlargeMap(userMaterialIds);
        orderModels.forEach(e -> {
            e.setId(null);
            e.setOrderNum("-1");
            e.setRedoModel(0);
            e.setCamStatus(0);
            if (enlargeMap.get(e.getUserMaterialId()) != null) {
                e.setEnlargeScale(enlargeMap.get(e.getUserMaterialId()));
                // Every model must carry cadModelHeight; both branches dereference it.
                e.setRecommendHeight(e.getCadModelHeight().multiply(new BigDecimal(enlargeMap.get(e.getUserMaterialId()))));
            }
            else {
                e.setEnlargeScale("1.0000");
                e.setRecommendHeight(e.getCadModelHeight());
            }
            e.setOrderId("-1");
            e.setType(ModelTypeEnum.CAD_MODEL.code);
            e.setGmtCreate(DateUtil.nowByStamp());
            // camArea stays null when original area or perimeter is missing, because getCamArea
            // returns null for those.
            e.setCamArea(getCamArea(e.getOriginalArea(), e.getOriginalPerimeter(), e.getCamStyleType(), e.getUserMaterialId()));
            save(e);
            modelIds.add(e.getId());
        });
        return modelIds;
    }

    /**
     * Copies the request-level customer, colour and material fields onto each model before saving;
     * an empty model list saves nothing and returns an empty list.
     */
    @Override
    public List<String> saveCadModel(AddOrderModelForNewCam req) {
        List<OrderModel> orderModels = req.getOrderModels();
        if (ObjectUtils.isEmpty(orderModels)) {
            return List.of();
        }
        orderModels.forEach(e -> {
            e.setColorName(req.getColorName());
            e.setCustomerName(req.getCustomerName());
            e.setMaterialName(req.getMaterialName());
            e.setUserMaterialId(req.getUserMaterialId());
            e.setUserMaterialName(req.getUserMaterialName());
        });
        return saveCadModel(orderModels);
    }

    /**
     * Gives each model a cloud upload path before saving, then reloads the saved models to build
     * two lists. One holds upload descriptors that zip the model's CAM folder and push it to the
     * configured bucket with up to ten tries. The other holds copy instructions from the model's
     * cache path into that CAM folder under the model name.
     */
    @Override
    public SaveModelForNewCamRes saveCadModelForNewCam(SaveCadModelForNewCamReq saveCadModelForNewCamReq) {
        for (OrderModel orderModel : saveCadModelForNewCamReq.getOrderModels()) {
            orderModel.setPath(cloudPathService.getAddCamUploadModelCloudPath());
        }
        List<String> modelIds = saveCadModel(saveCadModelForNewCamReq.getOrderModels());

        String workspace = saveCadModelForNewCamReq.getWorkspace();
        List<LocalFileDto> localFiles = new ArrayList<>();
        List<SaveModelForNewCamDto> copyPaths = new ArrayList<>();
        List<OrderModel> orderModels = getByIds(modelIds);
        for (OrderModel orderModel : orderModels) {
            LocalFileDto localFile = new LocalFileDto();
            localFile.setOssPath(orderModel.getPath());
            localFile.setNeedZip(LocalFileUtil.NEED_ZIP);
            localFile.setLocalPath(PathUtil.camModelZip(workspace, orderModel.getId()));
            localFile.setZipTarget(PathUtil.camModel(workspace, orderModel.getId()));
            localFile.setBucket(minioConfig.getBucket());
            localFile.setTransType("upload");
            localFile.setMaxTry(10);
            localFile.setModelId(orderModel.getId());
            localFiles.add(localFile);

            SaveModelForNewCamDto saveModelForNewCamDto = new SaveModelForNewCamDto();
            saveModelForNewCamDto.setModelId(orderModel.getId());
            saveModelForNewCamDto.setLocalPath(orderModel.getCachePath());
            saveModelForNewCamDto.setMd5ValueTemp(orderModel.getMd5ValueTemp());
            saveModelForNewCamDto.setCopyPath(PathUtil.camModel(workspace, orderModel.getId()) + orderModel.getName());
            copyPaths.add(saveModelForNewCamDto);
        }
        SaveModelForNewCamRes saveModelForNewCamRes = new SaveModelForNewCamRes();
        saveModelForNewCamRes.setLocalFileDtoList(localFiles);
        saveModelForNewCamRes.setCopyPaths(copyPaths);
        return saveModelForNewCamRes;
    }

    /**
     * Downloads the order's non-deleted raw scans, ME design files and CAD models; records without
     * a storage path are dropped before any descriptor is built.
     */
    @Override
    public List<LocalFileDto> allModelDownload(AllModelDownloadReq req) {
        List<Integer> modelType = Arrays.asList(ModelTypeEnum.SCAN_MODEL.code, ModelTypeEnum.SCAN_ORAL.code,
                ModelTypeEnum.ME_REPAIR_DESIGN.code, ModelTypeEnum.CAD_MODEL.code);
        List<OrderModel> list = lambdaQuery().eq(OrderModel::getOrderId, req.getOrderId())
                .in(OrderModel::getType, new ArrayList<>(modelType))
                .eq(OrderModel::getIsDelete, false).list();
        return list.stream()
                .filter(model -> StringUtils.hasText(model.getPath()))
                .map(model -> localFileService.commonModelDownload(req.getWorkspace(), model, req.getList()))
                .collect(Collectors.toList());
    }

    /**
     * Thin wrapper over buildBaseModel that only sets the given type; nothing is saved.
     */
    @Override
    public OrderModel buildMEModel(String orderId, String filename, String cachePath, String uniqueId, int modelType, Long time) {
        OrderModel orderModel = buildBaseModel(orderId, filename, cachePath, uniqueId, time);
        orderModel.setType(modelType);
        return orderModel;
    }

    /**
     * Builds an unsaved CAD model from an upload callback. The name is the first file's name with
     * every "_simplify" removed, so A_simplify.stl becomes A.stl. unit and the height must be
     * present because both are dereferenced; length, width, area and perimeter stay null when
     * absent.
     */
    @Override
    public OrderModel buildCadModel(Order order, CadStyleUnitCacheDto unit, CadUploadFileDto uploadFile, String uniqueId, String cachePath, String batchUuid, Long time) {
        String tooth = uploadFile.getTooth();
        // Style type comes from the uploaded unit type first and falls back to the cached unit;
        // see parseStyleType.
        Integer styleType = parseStyleType(uploadFile, unit);
        String cadModelName = uploadFile.getFiles().getFirst().getFileName().replace("_simplify", "");
        String materialName = parseMaterialName(cadModelName, unit);

        OrderModel model = BeanCopierUtil.copy(order, OrderModel.class);
        model.setId(null);
        model.setRedoModel(0);
        model.setOrderId(order.getId());
        model.setStyleUnitId(uploadFile.getDesginUnitUuid());
        model.setStyleType(styleType);
        model.setCamStyleType(ParamConversionUtil.getCamStyleTypeName(null, styleType, null));
        model.setTooth(tooth);
        model.setMaterialName(materialName);
        model.setUserMaterialId(unit.getUserMaterialId());
        model.setUserMaterialName(unit.getUserMaterialName());
        model.setBrand(unit.getBrand());
        model.setCategory(unit.getCategory());
        model.setColorName(unit.getColorName());
        model.setCadModelHeight(new BigDecimal(uploadFile.getHeight()));
        model.setEnlargeScale(unit.getEnlargeScale());
        // Recommend height equals height times the unit's enlarge scale, e.g. 5.2 × 1.2500 =
        // 6.50000.
        model.setRecommendHeight(model.getCadModelHeight().multiply(new BigDecimal(unit.getEnlargeScale())));
        model.setCadModelLength(uploadFile.getLength() != null ? new BigDecimal(uploadFile.getLength()) : null);
        model.setCadModelWidth(uploadFile.getWidth() != null ? new BigDecimal(uploadFile.getWidth()) : null);
        model.setOriginalArea(uploadFile.getOriginalArea() != null ? new BigDecimal(uploadFile.getOriginalArea()) : null);
        model.setOriginalPerimeter(uploadFile.getOriginalPerimeter() != null ? new BigDecimal(uploadFile.getOriginalPerimeter()) : null);
        model.setMd5(uploadFile.getMd5());

        model.setCamArea(getCamArea(model.getOriginalArea(), model.getOriginalPerimeter(), model.getCamStyleType(), unit.getUserMaterialId()));

        model.setName(cadModelName);
        model.setUniqueId(uniqueId);
        model.setCachePath(cachePath);
        model.setType(ModelTypeEnum.CAD_MODEL.code);
        model.setCamStatus(0);
        model.setCncStatus(0);
        model.setBatch(time);
        // Stored so getModelsByStyleUnitIdsForCadCam can find the models created by one callback
        // batch.
        model.setCallbackBatchUuid(batchUuid);
        model.setGmtCreate(time);
        return model;
    }

    /**
     * Builds an unsaved CAD model from a style unit and measured geometry. boundingBox holds
     * width, length and height at indices 0, 1 and 2, and areaAndPerimeter holds area then
     * perimeter. The enlarge scale comes from the unit's user material, which must exist.
     */
    @Override
    public OrderModel buildCadModel(String name, Order order, StyleUnit styleUnit, BigDecimal[] boundingBox, BigDecimal[] areaAndPerimeter,
                                    String cachePath, long time) {
        UserMaterial userMaterial = userMaterialService.getById(styleUnit.getUserMaterialId());

        OrderModel model = BeanCopierUtil.copy(order, OrderModel.class);
        model.setId(null);
        model.setRedoModel(0);
        model.setOrderId(order.getId());
        model.setStyleUnitId(styleUnit.getId());
        model.setStyleType(styleUnit.getStyleType());
        model.setCamStyleType(ParamConversionUtil.getCamStyleTypeName(null, styleUnit.getStyleType(), null));
        model.setTooth(styleUnit.getTooth());
        model.setMaterialName(styleUnit.getMaterialName());
        model.setUserMaterialId(styleUnit.getUserMaterialId());
        model.setUserMaterialName(styleUnit.getUserMaterialName());
        model.setBrand(styleUnit.getBrand());
        model.setCategory(styleUnit.getCategory());
        model.setColorName(styleUnit.getColorName());
        model.setEnlargeScale(userMaterial.getEnlargeScale());
        model.setCadModelWidth(boundingBox[0]);
        model.setCadModelLength(boundingBox[1]);
        model.setCadModelHeight(boundingBox[2]);
        model.setRecommendHeight(model.getCadModelHeight().multiply(new BigDecimal(userMaterial.getEnlargeScale())));
        model.setOriginalArea(areaAndPerimeter[0]);
        model.setOriginalPerimeter(areaAndPerimeter[1]);

        model.setCamArea(getCamArea(model.getOriginalArea(), model.getOriginalPerimeter(), model.getCamStyleType(), userMaterial.getId()));

        model.setName(name);
        // The time stamp doubles as the uniqueId, so two models built with the same time share it.
        model.setUniqueId(String.valueOf(time));
        if (StringUtils.hasText(cachePath)) {
            model.setCachePath(cachePath);
        }
        else {
            // Without a cache path, one is derived from the order under the "z:/virtual" base with
            // the time as its last segment.
            model.setCachePath(PathUtil.cadOutputPath("z:/virtual", order.getId(), order.getLabOrderNum(), String.valueOf(time)));
        }
        model.setType(ModelTypeEnum.CAD_MODEL.code);
        model.setCamStatus(0);
        model.setCncStatus(0);
        model.setBatch(time);
        model.setGmtCreate(time);
        return model;
    }

    /**
     * Builds an unsaved CAD model for a denture piece. Tooth is fixed to "-1" and colour to
     * "Default". The CAM style type is mapped from the denture model type, and recommendHeight is
     * the model height times the material's enlarge scale.
     */
    @Override
    public OrderModel buildCadModel(Order order, DentureCadModelDto model, UserMaterial material, Long time) {
        OrderModel cad = BeanCopierUtil.copy(order, OrderModel.class);
        cad.setId(null);
        cad.setRedoModel(0);
        cad.setOrderId(order.getId());
        cad.setCamStyleType(ParamConversionUtil.dentureCadTypeToCamStyleType(model.getDentureCadModelType()));
        cad.setTooth("-1");
        cad.setMaterialName(material.getMaterialName());
        cad.setUserMaterialId(material.getId());
        cad.setUserMaterialName(material.getUserMaterialName());
        cad.setBrand(material.getBrand());
        cad.setCategory(material.getCategory());
        cad.setColorName("Default");
        cad.setEnlargeScale(material.getEnlargeScale());
        cad.setCadModelHeight(model.getHeight());
        cad.setRecommendHeight(model.getHeight().multiply(new BigDecimal(material.getEnlargeScale())));
        cad.setOriginalArea(model.getArea());
        cad.setOriginalPerimeter(model.getPerimeter());

        cad.setCamArea(getCamArea(cad.getOriginalArea(), cad.getOriginalPerimeter(), cad.getCamStyleType(), material.getId()));

        cad.setName(model.getName());
        cad.setPath(model.getPath());
        cad.setCadModelScreenshots(model.getPicOssPath());
        cad.setUniqueId(String.valueOf(time));
        cad.setCachePath(PathUtil.cadOutputPath("z:/virtual", order.getId(), order.getLabOrderNum(),String.valueOf(time)));
        // Complete-denture orders use the denture output path in place of the per-time CAD path
        // set just above.
        if (order.getOrderType() == OrderTypeEnum.COMPLETE_DENTURE.code) {
            cad.setCachePath(PathUtil.dentureCadOutputPath("z:/virtual", order.getId(), order.getLabOrderNum()));
        }
        // The piece's machining process list is kept only when non-empty; the order-level
        // full-mouth process is copied when it exists.
        if (!ObjectUtils.isEmpty(model.getMachiningProcessList())) {
            cad.setMachiningProcessList(model.getMachiningProcessList());
        }
        if (order.getFullMouthOrder() != null && order.getFullMouthOrder().getMachiningProcess() != null) {
            cad.setMachiningProcess(order.getFullMouthOrder().getMachiningProcess());
        }
        cad.setType(ModelTypeEnum.CAD_MODEL.code);
        cad.setDentureCadModelType(model.getDentureCadModelType());
        cad.setDentureCadModelSeg(model.getDentureCadModelSeg());
        cad.setToothHeight(model.getToothHeight());
        cad.setGingivalHeight(model.getGingivalHeight());
        cad.setWavySheetId(model.getWavySheetId());
        cad.setCamStatus(0);
        cad.setCncStatus(0);
        cad.setBatch(time);
        cad.setGmtCreate(time);
        return cad;
    }

    /**
     * Minimal unsaved record for a finished-teeth or similar denture file; the caller supplies the
     * type, and only name, path, denture type and creation time are set.
     */
    @Override
    public OrderModel buildFinishTeethModel(Order order, DentureCadModelDto model, Integer type) {
        OrderModel cad = BeanCopierUtil.copy(order, OrderModel.class);
        cad.setId(null);
        cad.setOrderId(order.getId());
        cad.setType(type);
        cad.setName(model.getName());
        cad.setPath(model.getPath());
        cad.setDentureCadModelType(model.getDentureCadModelType());
        cad.setGmtCreate(DateUtil.nowByStamp());
        return cad;
    }


    /**
     * Returns null without any lookup when area or perimeter is missing. Otherwise the user
     * material supplies the material name, which together with the CAM style type selects a
     * DefaultColCheckEnum whose offset distance is passed to DataUtils.calculateMillArea along
     * with the material's enlarge scale. The material id must resolve to an existing material.
     */
    @Override
    public BigDecimal getCamArea(BigDecimal originalArea, BigDecimal originalPerimeter, String camStyleType, String userMaterialId) {
        if (originalArea == null || originalPerimeter == null) {
            return null;
        }
        UserMaterial userMaterial = userMaterialService.getById(userMaterialId);
        DefaultColCheckEnum byMaterialAndToothEnum = DefaultColCheckEnum.getByMaterialAndCamStyleType(userMaterial.getMaterialName(), camStyleType);
        assert byMaterialAndToothEnum != null;
        return DataUtils.calculateMillArea(originalArea, originalPerimeter, new BigDecimal(byMaterialAndToothEnum.offsetDistance), new BigDecimal(userMaterial.getEnlargeScale()));
    }

    /**
     * Unsaved template record; cacheUuid links it to the local cache entry and batch equals the
     * given time.
     */
    @Override
    public OrderModel buildCadTempModel(Order order, String filename, Integer tempType, String localPath, String cacheUuid, String uniqueId, Long time) {
        OrderModel model = BeanCopierUtil.copy(order, OrderModel.class);
        model.setId(null);
        model.setOrderId(order.getId());
        model.setName(filename);
        model.setUniqueId(uniqueId);
        model.setCachePath(localPath);
        model.setCacheUuid(cacheUuid);
        model.setType(tempType);
        model.setBatch(time);
        model.setGmtCreate(time);
        return model;
    }

    /**
     * Template record that also remembers which scan file it was made from.
     */
    @Override
    public OrderModel buildMETempModel(Order order, String filename, Integer tempType, String localPath, String cacheUuid, String uniqueId, Long time, String scanFileId) {
        OrderModel orderModel = buildCadTempModel(order, filename, tempType, localPath, cacheUuid, uniqueId, time);
        orderModel.setScanFileId(scanFileId);
        return orderModel;
    }

    /**
     * Unsaved margin-line record whose local and cloud paths are both already known; batch and
     * gmtCreate share the current time stamp.
     */
    @Override
    public OrderModel buildMarginLineModel(Order order, String localPath, String cloudPath) {
        OrderModel model = BeanCopierUtil.copy(order, OrderModel.class);
        model.setId(null);
        model.setOrderId(order.getId());
        model.setCachePath(localPath);
        model.setPath(cloudPath);
        model.setType(ModelTypeEnum.MARGIN_LINE_JSON.code);
        model.setBatch(DateUtil.nowByStamp());
        model.setGmtCreate(model.getBatch());
        return model;
    }

    /**
     * Same shape as buildMarginLineModel, typed GEN_BASE.
     */
    @Override
    public OrderModel buildGenModel(Order order, String localPath, String cloudPath) {
        OrderModel model = BeanCopierUtil.copy(order, OrderModel.class);
        model.setId(null);
        model.setOrderId(order.getId());
        model.setCachePath(localPath);
        model.setPath(cloudPath);
        model.setType(ModelTypeEnum.GEN_BASE.code);
        model.setBatch(DateUtil.nowByStamp());
        model.setGmtCreate(model.getBatch());
        return model;
    }

    /**
     * Same shape as buildMarginLineModel, typed GUM_MODEL.
     */
    @Override
    public OrderModel buildGumModel(Order order, String localPath, String cloudPath) {
        OrderModel model = BeanCopierUtil.copy(order, OrderModel.class);
        model.setId(null);
        model.setOrderId(order.getId());
        model.setCachePath(localPath);
        model.setPath(cloudPath);
        model.setType(ModelTypeEnum.GUM_MODEL.code);
        model.setBatch(DateUtil.nowByStamp());
        model.setGmtCreate(model.getBatch());
        return model;
    }

    /**
     * A present unit always wins, even if its material name is null; only without a unit is the
     * file name parsed, and a blank result becomes null.
     */
    private String parseMaterialName(String filename, CadStyleUnitCacheDto styleUnit) {
        if (styleUnit != null) {
            return styleUnit.getMaterialName();
        }

        String materialName = localFileService.parseCadFilenameForMaterial(filename);
        if (StringUtils.hasText(materialName)) {
            return materialName;
        }
        return null;
    }

    /**
     * Tries in order: an exact ToothEnum parameter name, the wax rule in judgeWax, then the cached
     * unit's style type. If none matches, it logs the unknown parameter and returns null.
     */
    private Integer parseStyleType(CadUploadFileDto uploadFile, CadStyleUnitCacheDto unit) {
        if (StringUtils.hasText(uploadFile.getDesigenUnitType())) {
            ToothEnum toothEnum = ToothEnum.getByParamName(uploadFile.getDesigenUnitType());
            if (toothEnum != null) {
                return toothEnum.code;
            }
            Integer styleType = judgeWax(uploadFile);
            if (styleType != null) {
                return styleType;
            }
        }
        if (unit != null) {
            return unit.getStyleType();
        }

        log.error("不匹配的设计类型param：{}", uploadFile.getDesigenUnitType());
        return null;
    }

    /**
     * A unit type containing "wax" in any case becomes a bridge when the tooth list has more than
     * one comma-separated entry ("11,12") and a wax full crown otherwise ("11"); other types
     * return null. The tooth string must be non-null.
     */
    private static @Nullable Integer judgeWax(CadUploadFileDto uploadFile) {
        String lowerCase = uploadFile.getDesigenUnitType().toLowerCase(Locale.ROOT);
        if (lowerCase.contains("wax")) {
            String[] split = uploadFile.getTooth().split(",");
            if (split.length > 1) {
                return ToothEnum.TOOTH_BRIDGE_TYPE.code;
            }
            else {
                return ToothEnum.TOOTH_WAX_FULL_CROWN_TYPE.code;
            }
        }
        return null;
    }

    /**
     * Single-order form of the hard delete below.
     */
    @Override
    public List<String> clearModel(String orderId, Collection<Integer> types) {
        return clearModel(Collections.singletonList(orderId), types);
    }

    /**
     * Hard-deletes every record of the given orders and types. The same query first reads the
     * records, so the non-null storage paths of the removed records can be returned for object
     * cleanup.
     */
    @Override
    public List<String> clearModel(Collection<String> orderIds, Collection<Integer> types) {
        Criteria criteria = new Criteria();
        criteria.and("orderId").in(orderIds);
        criteria.and("type").in(types);
        Query query = Query.query(criteria);
        List<OrderModel> orderModelList = mongoTemplate.find(query, OrderModel.class);
        mongoTemplate.remove(query, OrderModel.class);
        return orderModelList.stream().map(OrderModel::getPath).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * Soft-deletes CAD and unconfirmed AI CAD models on the listed teeth; models flagged
     * cuspyModel are excluded by the not-equal-true condition.
     */
    @Override
    public void deleteCadModel(String orderId, List<String> toothNumList) {
        lambdaUpdate().set(OrderModel::getIsDelete, true).eq(OrderModel::getOrderId, orderId).ne(OrderModel::getCuspyModel, true)
                .in(OrderModel::getType, List.of(ModelTypeEnum.CAD_MODEL.code, ModelTypeEnum.AI_CAD_UNCONFIRMED.code))
                .in(OrderModel::getTooth, new ArrayList<>(toothNumList))
                .update();
    }

    /**
     * Soft-deletes all denture-related CAD output of the order except cuspy models; no tooth
     * filter applies.
     */
    @Override
    public void deleteDentureCadModel(String orderId) {
        lambdaUpdate().set(OrderModel::getIsDelete, true).eq(OrderModel::getOrderId, orderId).ne(OrderModel::getCuspyModel, true)
                .in(OrderModel::getType, List.of(ModelTypeEnum.CAD_MODEL.code, ModelTypeEnum.FINISHED_TEETH.code, ModelTypeEnum.OTHER_DENTURE_CAD_TEETH.code, ModelTypeEnum.AI_CAD_UNCONFIRMED.code))
                .update();
    }

    /**
     * No delete or path filter: soft-deleted and not-yet-uploaded records are included.
     */
    @Override
    public List<OrderModel> getModel(String orderId, List<Integer> types) {
        return lambdaQuery().eq(OrderModel::getOrderId, orderId).
                in(OrderModel::getType, new ArrayList<>(types)).list();
    }

    /**
     * getModel narrowed in memory to records with a path that are not flagged deleted.
     */
    @Override
    public List<OrderModel> getRealModel(String orderId, List<Integer> types) {
        return getModel(orderId,types).stream().filter(m -> StringUtils.hasText(m.getPath())).filter(m -> !Boolean.TRUE.equals(m.getIsDelete())).collect(Collectors.toList());
    }

    /**
     * Saves a SCAN_RESULT record immediately, with both local and cloud paths.
     */
    @Override
    public void saveScanResult(String orderId, String cachePath, String cloudPath, Long time) {
        OrderModel model = new OrderModel();
        model.setOrderId(orderId);
        model.setType(ModelTypeEnum.SCAN_RESULT.code);
        model.setCachePath(cachePath);
        model.setPath(cloudPath);
        model.setGmtCreate(time);
        save(model);
    }

    /**
     * Copies the order's fields onto a new model and clears the id so saving inserts; batch and
     * gmtCreate both end up equal to time.
     */
    private OrderModel buildBaseModel(String orderId, String filename, String cachePath, String uniqueId, Long time) {
        Order order = orderService.getOrderById(orderId);
        OrderModel orderModel = BeanCopierUtil.copy(order, OrderModel.class);
        orderModel.setId(null);
        orderModel.setOrderId(orderId);
        orderModel.setName(filename);
        orderModel.setBatch(DateUtil.nowByStamp());
        orderModel.setCachePath(cachePath);
        orderModel.setUniqueId(uniqueId);
        orderModel.setGmtCreate(time);
        orderModel.setBatch(time);
        return orderModel;
    }

    /**
     * Models created for the given style units by one callback batch.
     */
    @Override
    public List<OrderModel> getModelsByStyleUnitIdsForCadCam(List<String> styleUnitIds, String batchUuid) {
        return lambdaQuery().in(OrderModel::getStyleUnitId, new ArrayList<>(styleUnitIds))
                .eq(OrderModel::getCallbackBatchUuid, batchUuid).list();
    }

    /**
     * Builds a label from one model per order. Each order contributes box number, "-", customer
     * name, "&", with null parts left empty. The trailing "&" is cut, so orders with box 3 /
     * customer A and no box / customer B give "3-A&-B" in map order. With no models it returns
     * "-".
     */
    @Override
    public String getCamName(List<String> Ids) {
        List<OrderModel> models = getByIds(Ids);
        if (ObjectUtils.isEmpty(models)) {
            return "-";
        }
        Map<String, List<OrderModel>> orderMap = models.stream().collect(Collectors.groupingBy(OrderModel::getOrderId));
        StringBuilder stringBuilder = new StringBuilder();
        for (Map.Entry<String, List<OrderModel>> entry : orderMap.entrySet()) {
            OrderModel orderModel = entry.getValue().get(0);
            if (orderModel.getBoxNum() != null) {
                stringBuilder.append(orderModel.getBoxNum() +"-");
            }
            else {
                stringBuilder.append("-");
            }
            if (orderModel.getCustomerName() != null) {
                stringBuilder.append(orderModel.getCustomerName() +"&");
            }
            else {
                stringBuilder.append("&");
            }
        }
        return stringBuilder.substring(0,stringBuilder.length() -1);
    }

    /**
     * Groups the loaded models by order id; ids that match no model are absent.
     */
    @Override
    public Map<String, List<OrderModel>> getOrderIdMap(List<String> modelIdList) {
        List<OrderModel> modelList = getByIds(modelIdList);
        return modelList.stream().collect(Collectors.groupingBy(OrderModel::getOrderId));
    }

    /**
     * Downloads the raw scans of several orders into req.getPath(). Each file is named by
     * getScanModelName with a .zip path and an unzip folder of the same name. Afterwards every
     * requested order is marked downloaded, including orders that had no scan.
     */
    @Override
    public List<LocalFileDto> modelDownload(ModelDownloadReq req) {
        List<OrderModel> list = lambdaQuery().in(OrderModel::getOrderId, new ArrayList<>(req.getOrderIds())).in(OrderModel::getType, Arrays.asList(ModelTypeEnum.SCAN_MODEL.code, ModelTypeEnum.SCAN_ORAL.code)).list();
        List<Order> orderList = orderService.getByIds(req.getOrderIds());
        Map<String, Order> orderMap = orderList.stream().collect(Collectors.toMap(Order::getId, o -> o));
        List<LocalFileDto> localFileList = new ArrayList<>();
        for (OrderModel orderModel : list) {
            Order order = orderMap.get(orderModel.getOrderId());
            String filename = getScanModelName(order);
            LocalFileDto localFile = localFileService.commonModelDownload(req.getPath(), orderModel, req.getList());
            localFile.setLocalPath(req.getPath() + filename + ".zip");
            localFile.setZipTarget(req.getPath() + filename);
            localFileList.add(localFile);
        }
        orderService.updateOrderDownload(req.getOrderIds(),true);
        return localFileList;
    }

    /**
     * The request's model types replace the default list only when non-empty. Naming and placement
     * come from customizePathModelDownload, which receives each model's order.
     */
    @Override
    public List<LocalFileDto> modelDownloads(ModelDownloadReq req) {
        List<Integer> modelTypes = Arrays.asList(ModelTypeEnum.SCAN_MODEL.code, ModelTypeEnum.SCAN_ORAL.code, ModelTypeEnum.CAD_MODEL.code
                , ModelTypeEnum.ME_REPAIR_DESIGN.code, ModelTypeEnum.ME_REPAIR_NO_DESIGN.code, ModelTypeEnum.ME_DIE_SPLIT.code,
                ModelTypeEnum.MARGIN_LINE_JSON.code,ModelTypeEnum.GEN_BASE.code,ModelTypeEnum.FINISHED_TEETH.code,
                ModelTypeEnum.OTHER_DENTURE_CAD_TEETH.code);
        List<OrderModel> list = lambdaQuery().in(OrderModel::getOrderId, new ArrayList<>(req.getOrderIds()))
                .in(OrderModel::getType, ObjectUtils.isEmpty(req.getModelTypes()) ? modelTypes : req.getModelTypes())
                .eq(OrderModel::getIsDelete,false).list();
        List<Order> orderList = orderService.getByIds(req.getOrderIds());
        Map<String, Order> orderMap = orderList.stream().collect(Collectors.toMap(Order::getId, o -> o));
        List<LocalFileDto> localFileList = new ArrayList<>();
        for (OrderModel orderModel : list) {
            Order order = orderMap.get(orderModel.getOrderId());
            LocalFileDto localFile = localFileService.customizePathModelDownload(PathUtil.getPath(req.getPath()), orderModel, order);
            localFileList.add(localFile);
        }
        return localFileList;
    }

    /**
     * Like modelDownload but only for scans with a stored path, and only the orders that produced
     * a file are marked downloaded. Orders without one are reported by lab order number joined
     * with "、". If orders A, B and C are requested and only A has a scan, labOrderNums is
     * "numB、numC".
     */
    @Override
    public ModelExportResp modelExport(ModelDownloadReq req) {
        ModelExportResp modelExportResp = new ModelExportResp();

        List<OrderModel> list = lambdaQuery().in(OrderModel::getOrderId, new ArrayList<>(req.getOrderIds())).in(OrderModel::getType, Arrays.asList(ModelTypeEnum.SCAN_MODEL.code, ModelTypeEnum.SCAN_ORAL.code))
                .ne(OrderModel::getPath,null)
                .list();
        List<String> orderIds = new ArrayList<>();
        List<Order> orderList = orderService.getByIds(req.getOrderIds());
        Map<String, Order> orderMap = orderList.stream().collect(Collectors.toMap(Order::getId, o -> o));
        List<LocalFileDto> localFileList = new ArrayList<>();
        for (OrderModel orderModel : list) {
            Order order = orderMap.get(orderModel.getOrderId());
            String filename = getScanModelName(order);
            LocalFileDto localFile = localFileService.commonModelDownload(req.getPath(), orderModel, req.getList());
            localFile.setLocalPath(req.getPath() + filename + ".zip");
            localFile.setZipTarget(req.getPath() + filename);
            localFileList.add(localFile);
            if (!orderIds.contains(orderModel.getOrderId())) {
                orderIds.add(orderModel.getOrderId());
            }
        }
        orderService.updateOrderDownload(orderIds,true);
        // Size comparison works because orderIds is deduplicated; the request list is assumed free
        // of duplicates, and every missing id must resolve in orderMap.
        if (orderIds.size() != req.getOrderIds().size()) {
            List<String> ids = req.getOrderIds().stream().filter(item -> !orderIds.contains(item)).toList();
            StringBuilder labOrderNums = new StringBuilder();
            ids.forEach(e->{
                labOrderNums.append(orderMap.get(e).getLabOrderNum()).append("、");
            });
            modelExportResp.setLabOrderNums(labOrderNums.substring(0,labOrderNums.length() - 1));
        }
        modelExportResp.setLocalFileDtos(localFileList);
        return modelExportResp;
    }

    /**
     * Each CAD model is fetched as one plain file, with no unzip step, named
     * customer-labOrderNum-id.zip under the request path.
     */
    @Override
    public List<LocalFileDto> cadModelDownload(CadModelDownloadReq req) {
        if (ObjectUtils.isEmpty(req.getFileModelIds())) {
            return new ArrayList<>();
        }
        List<OrderModel> orderModels = getByIds(req.getFileModelIds());
        List<LocalFileDto> localFileList = new ArrayList<>();
        for (OrderModel orderModel : orderModels) {
            String filename = getCadModelName(orderModel);
            LocalFileDto localFile = localFileService.camModelDownloadFile(req.getPath(),orderModel);
            localFile.setNeedZip(LocalFileUtil.NEED_ZIP_NO);
            localFile.setLocalPath(req.getPath() + filename);
            localFile.setZipTarget(null);
            localFileList.add(localFile);
        }
        return localFileList;
    }

    /**
     * CAD models of the order on the given teeth, including soft-deleted ones.
     */
    @Override
    public List<OrderModel> getByOrderIdAndTeeth(String orderId, Collection<String> teeth) {
        return lambdaQuery().eq(OrderModel::getOrderId, orderId)
                .eq(OrderModel::getType, ModelTypeEnum.CAD_MODEL.code)
                .in(OrderModel::getTooth, teeth).list();
    }

    /**
     * Returns without an update when the NC file lists no models.
     */
    @Override
    public void updateCncStatusByNc(OrderCamNcFile ncFile, int cncStatus) {
        if (CollectionUtils.isEmpty(ncFile.getModelIdList())) {
            return;
        }
        lambdaUpdate().set(OrderModel::getCncStatus, cncStatus).in(OrderModel::getId, ncFile.getModelIdList()).update();
    }

    @Override
    public void updateCncStatus(Collection<String> modelIds, int cncStatus) {
        lambdaUpdate().set(OrderModel::getCncStatus, cncStatus).in(OrderModel::getId, modelIds).update();
    }

    @Override
    public List<String> getNeedDeletePathList(String orderId) {
        return getNeedDeletePathList(Collections.singletonList(orderId));
    }

    /**
     * Projects only the path field, and returns the storage paths of the deleteType records of
     * these orders, skipping records that have none.
     */
    @Override
    public List<String> getNeedDeletePathList(List<String> orderIds) {
        return lambdaQuery().in(OrderModel::getOrderId, orderIds)
                .in(OrderModel::getType, deleteType).projectDisplay(OrderModel::getPath)
                .list()
                .stream()
                .map(OrderModel::getPath)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    @Override
    public void clearByOrderId(String orderId) {
        clearByOrderId(Collections.singletonList(orderId));
    }

    /**
     * Hard-deletes deleteType records of the orders; an empty list returns early instead of
     * running an unrestricted in-query.
     */
    @Override
    public void clearByOrderId(List<String> orderIds) {
        if (CollectionUtils.isEmpty(orderIds)) {
            return;
        }
        Criteria criteria = new Criteria();
        criteria.and("orderId").in(orderIds);
        criteria.and("type").in(deleteType);
        Query query = Query.query(criteria);
        mongoTemplate.remove(query, OrderModel.class);
    }

    /**
     * Repairs CAD models that lack both user material id and name. The first user material whose
     * material name matches is used, and models whose material name matches none are left as they
     * are. The whole loaded document is written back.
     */
    @Override
    public void correctModel() {
        List<OrderModel> list = lambdaQuery().eq(OrderModel::getType, ModelTypeEnum.CAD_MODEL.code)
                .eq(OrderModel::getUserMaterialId, null)
                .eq(OrderModel::getUserMaterialName, null)
                .list();
        if (ObjectUtils.isEmpty(list)) {
            return;
        }
        List<UserMaterial> userMaterials = userMaterialService.getList();
        if (ObjectUtils.isEmpty(userMaterials)) {
            return;
        }
        Map<String, List<UserMaterial>> userMaterialMap = userMaterials.stream().collect(Collectors.groupingBy(UserMaterial::getMaterialName));
        for (OrderModel orderModel : list) {
            List<UserMaterial> materials = userMaterialMap.get(orderModel.getMaterialName());
            if (ObjectUtils.isEmpty(materials)) {
                continue;
            }
            orderModel.setUserMaterialId(materials.get(0).getId());
            orderModel.setUserMaterialName(materials.get(0).getUserMaterialName());
            updateById(orderModel);
        }
    }

    /**
     * Distinct lab order numbers of the models joined with commas; a set is used, so their order
     * is not fixed.
     */
    @Override
    public String getLabNums(List<String> fileModelIds) {
        List<OrderModel> models = getByIds(fileModelIds);
        Set<String> labOrderNums = models.stream().map(OrderModel::getLabOrderNum).collect(Collectors.toSet());
        return String.join(",", labOrderNums);
    }

    /**
     * Pushes a material's renamed fields to every model linked to it by user material id.
     */
    @Override
    public void updateMaterial(UserMaterial userMaterial) {
        lambdaUpdate()
                .set(OrderModel::getMaterialName, userMaterial.getMaterialName())
                .set(OrderModel::getUserMaterialName, userMaterial.getUserMaterialName())
                .set(OrderModel::getBrand, userMaterial.getBrand())
                .set(OrderModel::getCategory, userMaterial.getCategory())
                .eq(OrderModel::getUserMaterialId, userMaterial.getId())
                .update();
    }

    /**
     * Returns every record of the branch isUseScanFile selects, not just the newest, and includes
     * soft-deleted ones.
     */
    @Override
    public List<OrderModel> getScanFile(String orderId) {
        if (isUseScanFile(orderId)) {
            return getModel(orderId, Arrays.asList(ModelTypeEnum.SCAN_MODEL.code, ModelTypeEnum.SCAN_ORAL.code));
        }
        else {
            return getModel(orderId, Arrays.asList(ModelTypeEnum.ME_REPAIR_DESIGN.code, ModelTypeEnum.SCAN_RESULT.code));
        }
    }

    /**
     * Only raw scans count; ME design files do not, and deleted records do.
     */
    @Override
    public Boolean hasScanFile(String orderId) {
        List<OrderModel> list = getModel(orderId, Arrays.asList(ModelTypeEnum.SCAN_MODEL.code, ModelTypeEnum.SCAN_ORAL.code));
        return !CollectionUtils.isEmpty(list);
    }

    @Override
    public void updateCamStatus(Collection<String> modelIds, int camStatus) {
        lambdaUpdate().set(OrderModel::getCamStatus, camStatus).in(OrderModel::getId, modelIds).update();
    }

    /**
     * Hard delete by id, unlike deleteModelByIds.
     */
    @Override
    public void clearModelById(Collection<String> cleanModelId) {
        removeBatchByIds(cleanModelId);
    }

    @Override
    public List<OrderModel> getScanModel(List<String> orderIds) {
        List<Integer> scanTypes = Arrays.asList(ModelTypeEnum.SCAN_MODEL.code
                , ModelTypeEnum.SCAN_ORAL.code, ModelTypeEnum.ME_REPAIR_DESIGN.code);
        return lambdaQuery().in(OrderModel::getOrderId, orderIds)
                .in(OrderModel::getType, scanTypes).list();
    }

    @Override
    public List<OrderModel> getModelByUniqueIds(List<String> uniqueIds) {
        return lambdaQuery().in(OrderModel::getUniqueId, uniqueIds).list();
    }

    /**
     * Also sets orderLogicDelete, so recoverDeleteCadModel restores exactly these models and not
     * CAD models soft-deleted one by one.
     */
    @Override
    public void logicDeleteCadModel(String orderId) {
        lambdaUpdate()
                .set(OrderModel::getIsDelete, true)
                .set(OrderModel::getOrderLogicDelete, true)
                .eq(OrderModel::getOrderId, orderId)
                .eq(OrderModel::getIsDelete, false)
                .eq(OrderModel::getType, ModelTypeEnum.CAD_MODEL.code)
                .update();
    }

    /**
     * Soft-deletes the record only if it is a CAD model.
     */
    @Override
    public void logicDeleteModel(String id) {
        lambdaUpdate()
                .set(OrderModel::getIsDelete, true)
                .eq(OrderModel::getId, id)
                .eq(OrderModel::getType, ModelTypeEnum.CAD_MODEL.code)
                .update();
    }

    /**
     * Undoes logicDeleteCadModel: only CAD models carrying both delete flags are restored.
     */
    @Override
    public void recoverDeleteCadModel(String orderId) {
        lambdaUpdate()
                .set(OrderModel::getIsDelete, false)
                .set(OrderModel::getOrderLogicDelete, false)
                .eq(OrderModel::getOrderId, orderId)
                .eq(OrderModel::getIsDelete, true)
                .eq(OrderModel::getOrderLogicDelete, true)
                .eq(OrderModel::getType, ModelTypeEnum.CAD_MODEL.code)
                .update();
    }

    /**
     * Soft-deletes the order's ME design and scan result records.
     */
    @Override
    public void deleteDesignMeModel(String orderId) {
        lambdaUpdate().set(OrderModel::getIsDelete, true)
                .eq(OrderModel::getOrderId, orderId)
                .eq(OrderModel::getIsDelete,false)
                .in(OrderModel::getType, Arrays.asList(ModelTypeEnum.ME_REPAIR_DESIGN.code,ModelTypeEnum.SCAN_RESULT.code)).update();
    }

    @Override
    public void updateCadModelScreenshots(UpdateCadModelScreenshotsReq req) {
        lambdaUpdate().set(OrderModel::getCadModelScreenshots, req.getCadModelScreenshots())
                .eq(OrderModel::getId, req.getModelId())
                .update();
    }

    @Override
    public void updateIsAutoCam(Boolean isAutoCam, Collection<String> modelIds) {
        lambdaUpdate().set(OrderModel::getIsAutoCam, isAutoCam).in(OrderModel::getId, modelIds).update();
    }

    /**
     * Returns the subset of the given ids whose models are flagged for auto CAM.
     */
    @Override
    public List<String> isAutoCamModelId(Collection<String> modelIds) {
        List<OrderModel> list = lambdaQuery().eq(OrderModel::getIsAutoCam, true).in(OrderModel::getId, modelIds).list();
        return list.stream().map(OrderModel::getId).collect(Collectors.toList());
    }

    /**
     * Syncs heights reported by CAM. A model whose stored height differs (compareTo, so 5.0 and
     * 5.00 count as equal) gets the new height and recommendHeight equal to height times its
     * enlarge scale, or "1.0000" when unset. Fresh copies are then reloaded. Each model id must
     * exist.
     */
    @Override
    public List<OrderModel> getOrderModelsForAutoCam(List<CamModelDto> modelList) {
        Set<String> ids = modelList.stream().map(CamModelDto::getModelId).collect(Collectors.toSet());
        List<OrderModel> models = getByIds(ids);
        Map<String,OrderModel> orderModelMap = models.stream().collect(Collectors.toMap(OrderModel::getId, t -> t));
        for (CamModelDto camModelDto : modelList) {
            OrderModel model = orderModelMap.get(camModelDto.getModelId());
            if (model.getCadModelHeight().compareTo(camModelDto.getHeight()) == 0) {
                continue;
            }
            OrderModel orderModel = new OrderModel();
            orderModel.setId(camModelDto.getModelId());
            orderModel.setCadModelHeight(camModelDto.getHeight());
            String enlargeScale = model.getEnlargeScale() == null ? "1.0000" : model.getEnlargeScale();
            orderModel.setRecommendHeight(orderModel.getCadModelHeight().multiply(new BigDecimal(enlargeScale)));
            updateById(orderModel);
        }
        return getByIds(ids);
    }

    /**
     * Tooth values of the models joined with commas in load order.
     */
    @Override
    public String getTooth(List<String> id) {
        List<OrderModel> models = getByIds(id);
        List<String> tooth = models.stream().map(OrderModel::getTooth).collect(Collectors.toList());
        return String.join(",",tooth);
    }

    /**
     * Only Zirconia models whose user material is also Zirconia get a weight. weight =
     * MathUtil.calcWeight(volume, density), with density taken from the material or the 5.5
     * default, and the volume is stored alongside.
     */
    @Override
    public void updateModelWeight(String id, BigDecimal volume) {
        OrderModel model = getById(id);
        if (model == null || !"Zirconia".equals(model.getMaterialName())) {
            return;
        }
        UserMaterial material = userMaterialService.getById(model.getUserMaterialId());
        if ((material == null) || !"Zirconia".equals(material.getMaterialName())) {
            return;
        }
        BigDecimal density = material.getDensity()!= null ? material.getDensity() : defaultDensity;
        BigDecimal weight = MathUtil.calcWeight(volume, density);

        lambdaUpdate()
                .set(OrderModel::getWeight, weight)
                .set(OrderModel::getVolume, volume)
                .eq(OrderModel::getId, id)
                .update();
    }

    /**
     * Pages models whose weight lies within diff of target, closest first and newest first among
     * ties. A count query over the window [target − diff, target + diff] supplies the total. When
     * it is 0, an empty page is returned without running the aggregation.
     */
    @Override
    public PageResult<ModelWeightDto> modelWeighingFind(PageQuery<ModelWeighingFindReq> query) {
        BigDecimal target = query.getFilter().getWeight();
        BigDecimal diff = query.getFilter().getDiff();

        Decimal128 start = new Decimal128(target.subtract(diff));
        Decimal128 end = new Decimal128(target.add(diff));

        Criteria timeCriteria = new Criteria();
        if (query.getFilter().getDayCount() != null) {
            // Cut-off in seconds: dayCount 2 gives 172800 taken off the current stamp, so
            // gmtCreate and DateUtil.nowByStamp are compared as seconds.
            int secondCount = 86400 * query.getFilter().getDayCount();
            long now = DateUtil.nowByStamp();
            timeCriteria.and("gmtCreate").gte(now - secondCount);
        }

        Query countQuery = Query.query(Criteria.where("weight").gte(start)
                .lte(end).andOperator(timeCriteria));
        long count = mongoTemplate.count(countQuery, OrderModel.class);
        if (count == 0) {
            return new PageResult<>(query.getCurrent(), query.getSize(), count,0L, Collections.emptyList());
        }

        // target is written as plain text so the expression never contains an exponent form.
        String expression = String.format("{'$abs': {'$subtract': {'$weight', %s}}}", target.toPlainString());
        AggregationOperation project = Aggregation.addFields()
                .addField("absWeightDiff")
                .withValueOfExpression(expression)
                .build();

        AggregationOperation match = Aggregation.match(Criteria.where("absWeightDiff")
                .lte(new Decimal128(diff)).andOperator(timeCriteria));

        AggregationOperation sort = Aggregation.sort(Sort.by(Sort.Order.asc("absWeightDiff"), Sort.Order.desc("gmtCreate")));
        // Pages start at 1: current 3 with size 20 skips 40 documents.
        AggregationOperation skip = Aggregation.skip((long) (query.getCurrent() - 1) * query.getSize());
        AggregationOperation limit = Aggregation.limit(query.getSize());

        // sort must run before paging so each page holds the closest weights
        TypedAggregation<OrderModel> aggregation = Aggregation.newAggregation(OrderModel.class, project, match, sort, skip, limit);
        AggregationResults<OrderModel> results = mongoTemplate.aggregate(aggregation, OrderModel.class);

        List<ModelWeightDto> list = BeanCopierUtil.copyList(results.getMappedResults(), ModelWeightDto.class);
        setWeightDiff(list, target);

        return new PageResult<>(query.getCurrent(), query.getSize(), count,0L, list);
    }

    /**
     * Shows each distance from target as an absolute value rounded half-up to four places: weight
     * 1.23456 against 1.2 gives "0.0346".
     */
    private void setWeightDiff(List<ModelWeightDto> list, BigDecimal target) {
        for (ModelWeightDto dto : list) {
            BigDecimal diff = dto.getWeight().subtract(target).setScale(4, RoundingMode.HALF_UP);
            dto.setDiffWeight(diff.abs().toString());
        }
    }

    /**
     * customer-labOrderNum-id.zip, e.g. "C-L1-X.zip".
     */
    private String getCadModelName(OrderModel orderModel) {
        return orderModel.getCustomerName()+"-"+orderModel.getLabOrderNum()+"-"+orderModel.getId()+".zip";
    }

    /**
     * labOrderNum-customer[-patient]-orderId; the patient part appears only when it has text, so
     * "L1-C-P-X" or "L1-C-X".
     */
    private String getScanModelName(Order order) {
        return order.getLabOrderNum()+"-"+order.getCustomerName() + (StringUtils.hasText(order.getPatientName()) ? ("-" + order.getPatientName()) : "") + "-" + order.getId();
    }

    /**
     * Soft delete by id for any model type.
     */
    @Override
    public void deleteModelByIds(List<String> ids) {
        lambdaUpdate().set(OrderModel::getIsDelete, true).in(OrderModel::getId, ids).update();
    }

    /**
     * Writes the request's fields as the model. The enlarge scale comes from the newly chosen
     * material, and recommendHeight is recomputed from the stored height. camArea is recomputed
     * with the new style type and material only when stored area and perimeter exist.
     */
    @Override
    public void updateCamModel(UpdateCadModelReq req) {
        OrderModel oldModel = getById(req.getId());
        OrderModel orderModel = BeanCopierUtil.copy(req, OrderModel.class);
        UserMaterial userMaterial = userMaterialService.getById(req.getUserMaterialId());
        orderModel.setEnlargeScale(userMaterial.getEnlargeScale());
        orderModel.setRecommendHeight(oldModel.getCadModelHeight().multiply(new BigDecimal(orderModel.getEnlargeScale())));

        if (oldModel.getOriginalArea() != null && oldModel.getOriginalPerimeter() != null) {
            orderModel.setCamArea(getCamArea(oldModel.getOriginalArea(), oldModel.getOriginalPerimeter(), orderModel.getCamStyleType(), orderModel.getUserMaterialId()));
        }

        updateById(orderModel);
    }

    /**
     * Resets CNC and CAM status to 0 and marks every live CAD model of the order for redo.
     */
    @Override
    public void resetCadModelRedo(String orderId) {
        lambdaUpdate()
                .set(OrderModel::getCncStatus, 0)
                .set(OrderModel::getCamStatus, 0)
                .set(OrderModel::getRedoModel, 1)
                .eq(OrderModel::getType, ModelTypeEnum.CAD_MODEL.code)
                .eq(OrderModel::getOrderId, orderId)
                .eq(OrderModel::getIsDelete, false)
                .update();
    }

    /**
     * For each request, camArea is computed from the new area and perimeter with the model's
     * stored style type and material, then written along with them. Only non-deleted CAD models
     * change, and each request id must match a loaded model.
     */
    @Override
    public void updateAutoCamModel(List<UpdateAutoCamModelReq> reqs) {
        if (ObjectUtils.isEmpty(reqs)) {
            return;
        }
        Set<String> modelIds = reqs.stream().map(UpdateAutoCamModelReq::getId).collect(Collectors.toSet());
        Map<String, OrderModel> orderModelMap = getByIds(modelIds).stream().collect(Collectors.toMap(OrderModel::getId, t -> t));
        for (UpdateAutoCamModelReq req : reqs) {
            OrderModel orderModel = orderModelMap.get(req.getId());
            BigDecimal camArea = getCamArea(req.getOriginalArea(), req.getOriginalPerimeter(), orderModel.getCamStyleType(), orderModel.getUserMaterialId());
            lambdaUpdate().set(OrderModel::getCamArea, camArea)
                    .set(OrderModel::getOriginalArea, req.getOriginalArea())
                    .set(OrderModel::getOriginalPerimeter, req.getOriginalPerimeter())
                    .set(OrderModel::getCamArea, camArea)
                    .eq(OrderModel::getType, ModelTypeEnum.CAD_MODEL.code)
                    .eq(OrderModel::getId, req.getId())
                    .eq(OrderModel::getIsDelete,false)
                    .update();
        }
    }

    /**
     * Live CAD models of one material and colour whose CAM status is 0.
     */
    @Override
    public List<OrderModel> getListByMaterialAndColor(String colorName, String userMaterialId) {
        return lambdaQuery()
                .eq(OrderModel::getUserMaterialId, userMaterialId)
                .eq(OrderModel::getColorName, colorName)
                .eq(OrderModel::getType, ModelTypeEnum.CAD_MODEL.code)
                .eq(OrderModel::getCamStatus, 0)
                .eq(OrderModel::getIsDelete, false)
                .list();
    }

    /**
     * Finds CAD models with CAM status 2 created at or before the cut-off. The cut-off comes from
     * the days argument when positive, else from the configured CAD model days; if neither gives
     * one, nothing happens. Their stored objects are removed asynchronously, the records are
     * soft-deleted, and each model's local folder and .zip under the workspace delete path are
     * removed.
     */
    @Override
    public void cleanCamModel(Integer days) {
        AutoCleanConfig autoCleanConfig = autoCleanConfigService.getAutoCleanConfig();
        Long startUnixTime = null;
        if (autoCleanConfig.getCadModelDay() > 0) {
            startUnixTime = DateUtil.NumberOfDaysStartUnixTime(autoCleanConfig.getCadModelDay());
        }
        if (days != null && days > 0) {
            startUnixTime = DateUtil.NumberOfDaysStartUnixTime(days);
        }
        if (startUnixTime == null) {
            return;
        }
        List<OrderModel> list = lambdaQuery().eq(OrderModel::getType, ModelTypeEnum.CAD_MODEL.code)
                .eq(OrderModel::getCamStatus, 2)
                .lte(OrderModel::getGmtCreate, startUnixTime)
                .eq(OrderModel::getIsDelete, false)
                .list();
        if (ObjectUtils.isEmpty(list)) {
            return;
        }
        List<String> pathList = list.stream().map(OrderModel::getPath).filter(Objects::nonNull).collect(Collectors.toList());

        // Object removal is started before the records are flagged, and runs without waiting for
        // completion.
        minioService.removeAsync(pathList);

        // The soft delete repeats the query conditions rather than using the loaded ids.
        lambdaUpdate().set(OrderModel::getIsDelete, true)
                .eq(OrderModel::getType, ModelTypeEnum.CAD_MODEL.code)
                .eq(OrderModel::getCamStatus, 2)
                .lte(OrderModel::getGmtCreate, startUnixTime)
                .eq(OrderModel::getIsDelete, false)
                .update();

        String serverId = serverDynamicConfigService.getServerId();
        List<File> cleanList = new ArrayList<>();
        for (OrderModel orderModel : list) {
            // Local copies sit at the server's delete path plus the model id, once as a folder and
            // once as id.zip.
            cleanList.add(new File(PathUtil.deleteCamModel(autoCleanConfig.getWorkspace(), serverId) + orderModel.getId()));
            cleanList.add(new File(PathUtil.deleteCamModel(autoCleanConfig.getWorkspace(), serverId) + orderModel.getId() + ".zip"));
        }
        cleanList.forEach(FileUtil::deleteSneakyThrow);
    }

    /**
     * Saves a MARGIN_LINE_JSON record built from the order and returns its new id.
     */
    @Override
    public String saveMarginLineJson(String orderId, String fileName, String cachePath, String uuid) {
        OrderModel orderModel = buildBaseModel(orderId, fileName, cachePath, uuid, DateUtil.nowByStamp());
        orderModel.setType(ModelTypeEnum.MARGIN_LINE_JSON.code);
        save(orderModel);
        return orderModel.getId();
    }

    /**
     * Turns all unconfirmed AI CAD models of the order into regular CAD models in one update.
     */
    @Override
    public void updateAiCadModelConfirm(String orderId) {
        lambdaUpdate().set(OrderModel::getType, ModelTypeEnum.CAD_MODEL.code)
                .eq(OrderModel::getOrderId,orderId)
                .eq(OrderModel::getType,ModelTypeEnum.AI_CAD_UNCONFIRMED.code)
                .update();
    }

    /**
     * Null when the model does not exist.
     */
    @Override
    public Integer getCamStatus(String modelId) {
        OrderModel orderModel = getById(modelId);
        if (orderModel == null) {
            return null;
        }
        return orderModel.getCamStatus();
    }

    /**
     * True when any model with this MD5 has a CAM status other than 0.
     */
    @Override
    public Boolean judgeCadModelByMd5(String md5) {
        List<OrderModel> list = lambdaQuery().eq(OrderModel::getMd5, md5).ne(OrderModel::getCamStatus, 0).list();
        if (list.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Collects the ids of all models with this MD5 and asks the CAM detail service whether any
     * belongs to the given CAM; no match gives false without that call.
     */
    @Override
    public Boolean judgeCadModelByMd5AndCamId(String md5, String camId) {
        List<OrderModel> list = lambdaQuery().eq(OrderModel::getMd5, md5).list();
        if (list.isEmpty()) {
            return false;
        }
        Set<String> modelIds = list.stream().map(OrderModel::getId).collect(Collectors.toSet());
        return orderCamDetailService.judgeCamModelId(camId, modelIds);
    }

    /**
     * Looks for the MD5 in the ModelListRecord table of the CAM's local SQLite file
     * database/DatabaseModelSign.db. A missing file gives false, and any failure opening or
     * querying is logged and also gives false.
     */
    @Override
    public Boolean judgeCamLocalModelByMd5(JudgeCadModelMd5Req req) {
        String camPath = PathUtil.getPath(req.getCamPath()) + "database/DatabaseModelSign.db";
        boolean file = cn.hutool.core.io.FileUtil.isFile(camPath);
        if (!file) {
            return false;
        }
        try {
            SqliteFactory factory = SqliteFactory.open(camPath);
            String md5 = req.getMd5();
            // The MD5 is bound as a parameter, not concatenated into the SQL.
            String query = "select * from ModelListRecord where ModelMD5 = ?";
            List<ModelListRecordDto> md5s = factory.getJdbcTemplate().query(query, new BeanPropertyRowMapper<>(ModelListRecordDto.class), md5);
            if (!ObjectUtils.isEmpty(md5s)) {
                return true;
            }
        } catch (Exception e) {
            log.info("judgeCamLocalModelByMd5,{}",e.getMessage());
        }
        return false;
    }

    /**
     * One update per request; ids that are not CAD models are left unchanged.
     */
    @Override
    public void updateCamStyleType(List<UpdateCamStyleTypeReq> reqs) {
        for (UpdateCamStyleTypeReq req : reqs) {
            lambdaUpdate().set(OrderModel::getCamStyleType, req.getCamStyleType())
                    .eq(OrderModel::getId, req.getModelId())
                    .eq(OrderModel::getType, ModelTypeEnum.CAD_MODEL.code)
                    .update();
        }
    }

    /**
     * The single live margin-line record of the order, or null.
     */
    @Override
    public OrderModel getMarginLine(String orderId) {
        return lambdaQuery().eq(OrderModel::getOrderId, orderId)
                .eq(OrderModel::getType, ModelTypeEnum.MARGIN_LINE_JSON.code)
                .eq(OrderModel::getIsDelete, false).one();
    }

    /**
     * Soft-deletes the live margin-line record and queues removal of its stored object; without
     * one, nothing happens.
     */
    @Override
    public void deleteMarginLine(String orderId) {
        OrderModel model = lambdaQuery().eq(OrderModel::getOrderId, orderId)
                .eq(OrderModel::getType, ModelTypeEnum.MARGIN_LINE_JSON.code)
                .eq(OrderModel::getIsDelete, false).one();
        if (model != null) {
            lambdaUpdate().set(OrderModel::getIsDelete, true).eq(OrderModel::getId, model.getId()).update();
            minioService.removeAsyncSneakyThrow(Collections.singletonList(model.getPath()));
        }
    }

    /**
     * Reads the autoNum field of the "orderModel" document in the counters collection; returns 0
     * when that document is absent.
     */
    @Override
    public Integer getMaxId() {
        Query query = new Query(Criteria.where("_id").is("orderModel"));
        query.fields().include("autoNum");
        Document document = (Document)mongoTemplate.findOne(query, Document.class, "counters");
        return document != null ? document.getInteger("autoNum") : 0;
    }

    /**
     * Only full-mouth orders with process type 0 have integrated models. The result is their live
     * CAD models whose denture type is in needCamCodeList; other orders give an empty list.
     */
    @Override
    public List<DentureCadIntegratedModelRes> getDentureCadIntegratedModel(String orderId) {
        Order order = orderService.getById(orderId);
        if (order.getFullMouthOrder() == null) {
            return Collections.emptyList();
        }
        if (order.getFullMouthOrder().getProcessType() != 0) {
            return Collections.emptyList();
        }
        List<OrderModel> list = lambdaQuery().eq(OrderModel::getOrderId, orderId)
                .in(OrderModel::getDentureCadModelType, DentureCadModelTypeEnum.needCamCodeList())
                .eq(OrderModel::getType, ModelTypeEnum.CAD_MODEL.code)
                .eq(OrderModel::getIsDelete, false).list();
        if (list.isEmpty()) {
            return Collections.emptyList();
        }
        return BeanCopierUtil.copyList(list, DentureCadIntegratedModelRes.class);
    }

    /**
     * Colour and machining process are each updated separately and only when the request carries a
     * non-empty value.
     */
    @Override
    public void UpdateIntegratedModels(List<UpdateIntegratedModelReq> reqs) {
        if (ObjectUtils.isEmpty(reqs)) {
            return;
        }
        for (UpdateIntegratedModelReq req : reqs) {
            if (! ObjectUtils.isEmpty(req.getColorName())) {
                lambdaUpdate().set(OrderModel::getColorName,req.getColorName()).eq(OrderModel::getId,req.getId()).update();
            }
            if (! ObjectUtils.isEmpty(req.getMachiningProcess())) {
                lambdaUpdate().set(OrderModel::getMachiningProcess, req.getMachiningProcess()).eq(OrderModel::getId, req.getId()).update();
            }
        }
    }

    /**
     * Stores the four direction and centre vectors on one model in a single update.
     */
    @Override
    public void updateDirById(String id, List<BigDecimal> occDir, List<BigDecimal> occCenter, List<BigDecimal> buccalDir, List<BigDecimal> labialDir) {
        lambdaUpdate().set(OrderModel::getOccDir, occDir)
                .set(OrderModel::getOccCenter, occCenter)
                .set(OrderModel::getBuccalDir, buccalDir)
                .set(OrderModel::getLabialDir, labialDir)
                .eq(OrderModel::getId, id).update();
    }
}
