/*
 * Prepares everything a desktop client needs to launch external dental tools for an order (a model
 * editor, a margin-line tool and a viewer), and records the models those tools send back. Each
 * start method reads the tool's executable name and folder from the client's registry list and
 * adds fixed command-line parameters. It also builds a list of JSON files, all in truncate mode,
 * plus a callback JSON path under a timestamped output folder. Download methods turn stored order
 * models into LocalFileDto entries through LocalFileService. Whenever FieldSelectorUtils yields an
 * order folder path, PathCustomizeUtil paths replace the default PathUtil workspace paths.
 */
package com.prinono.dentalstation.service.impl;

import com.prinono.dentalstation.entity.dto.ExeStartDto;
import com.prinono.dentalstation.entity.dto.LocalFileDto;
import com.prinono.dentalstation.entity.dto.MEInfoDataDto;
import com.prinono.dentalstation.entity.dto.METoothDto;
import com.prinono.dentalstation.entity.dto.MarginLineToothDto;
import com.prinono.dentalstation.entity.dto.SoftWareDetailDto;
import com.prinono.dentalstation.entity.dto.SorealSoftwareDto;
import com.prinono.dentalstation.entity.dto.StartMarginLineOrderDataDto;
import com.prinono.dentalstation.entity.dto.WriteFileDto;
import com.prinono.dentalstation.entity.entity.mongo.Order;
import com.prinono.dentalstation.entity.entity.mongo.OrderModel;
import com.prinono.dentalstation.entity.entity.mongo.OrderStoragePathConfig;
import com.prinono.dentalstation.entity.entity.mongo.StyleUnit;
import com.prinono.dentalstation.entity.enums.FileMethodEnum;
import com.prinono.dentalstation.entity.enums.ModelTypeEnum;
import com.prinono.dentalstation.entity.enums.OrderOptType;
import com.prinono.dentalstation.entity.enums.RepairTypeEnum;
import com.prinono.dentalstation.entity.enums.TaskTypeEnum;
import com.prinono.dentalstation.entity.enums.ToothEnum;
import com.prinono.dentalstation.entity.request.AppboxStartDownloadReq;
import com.prinono.dentalstation.entity.request.AppboxStartMEDownloadReq;
import com.prinono.dentalstation.entity.request.GenBaseModelUploadReq;
import com.prinono.dentalstation.entity.request.GenMarginLineReq;
import com.prinono.dentalstation.entity.request.GenMarginLineRes;
import com.prinono.dentalstation.entity.request.GumModelUploadReq;
import com.prinono.dentalstation.entity.request.StartMEReq;
import com.prinono.dentalstation.entity.request.StartMarginLineDownloadReq;
import com.prinono.dentalstation.entity.request.StartMarginLineReq;
import com.prinono.dentalstation.entity.request.StartUpViewerReq;
import com.prinono.dentalstation.entity.request.UploadMarginLineReq;
import com.prinono.dentalstation.entity.response.AppboxStartMEDownloadRes;
import com.prinono.dentalstation.entity.response.AppboxStartMERepairDownloadRes;
import com.prinono.dentalstation.entity.response.AppboxStartMESplitDownloadRes;
import com.prinono.dentalstation.entity.response.StartMERes;
import com.prinono.dentalstation.entity.response.StartMarginLineRes;
import com.prinono.dentalstation.entity.response.StartUpViewerRes;
import com.prinono.dentalstation.frame.minio.MinioService;
import com.prinono.dentalstation.frame.model.GlobalException;
import com.prinono.dentalstation.frame.model.SecurityContext;
import com.prinono.dentalstation.frame.model.StateCode;
import com.prinono.dentalstation.service.AppboxService;
import com.prinono.dentalstation.service.CloudPathService;
import com.prinono.dentalstation.service.LocalFileService;
import com.prinono.dentalstation.service.OrderModelService;
import com.prinono.dentalstation.service.OrderOperationService;
import com.prinono.dentalstation.service.OrderService;
import com.prinono.dentalstation.service.StyleUnitService;
import com.prinono.dentalstation.service.rpc.RpcSoftwareService;
import com.prinono.dentalstation.util.DateUtil;
import com.prinono.dentalstation.util.FieldSelectorUtils;
import com.prinono.dentalstation.util.LocalFileUtil;
import com.prinono.dentalstation.util.ParamConversionUtil;
import com.prinono.dentalstation.util.PathCustomizeUtil;
import com.prinono.dentalstation.util.PathUtil;
import com.prinono.dentalstation.util.RegistryUtil;
import com.prinono.dentalstation.util.TransLanguageUtil;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

/**
 * All fields are injected collaborators and no request data is kept on the instance, so concurrent
 * calls share nothing but those services.
 */
@Service
public class AppboxServiceImpl implements AppboxService {

    @Autowired
    private OrderService orderService;
    @Autowired
    private StyleUnitService styleUnitService;
    @Autowired
    private OrderModelService orderModelService;
    @Autowired
    private LocalFileService localFileService;
    @Autowired
    private OrderOperationService orderOperationService;
    @Resource
    private RpcSoftwareService rpcSoftwareService;
    @Autowired
    private CloudPathService cloudPathService;
    @Autowired
    private MinioService minioService;

    /**
     * Builds a model-editor launch: executable and parameters, the three files to write, and the
     * callback path. The order's operator is also recorded. A modelType of 0 is logged as a
     * die-split start; any other value is logged as a repair start.
     */
    @Override
    public StartMERes startME(StartMEReq req) {
        Order order = orderService.getOrderById(req.getOrderId());
        String orderFolderPath = FieldSelectorUtils.getOrderFolderPath(req.getList(), order);
        // This single timestamp feeds both the PathLocator output folder and the callback path.
        // The callback JSON therefore sits inside the output folder the editor is told to use.
        long time = DateUtil.nowByStamp();

        ExeStartDto exeStart = getUp3dModelEditorExeStart(req);
        List<WriteFileDto> writeFileList = getMEWriteFile(req, exeStart, time, orderFolderPath);

        // Default callback sits in the workspace output folder. For startVersion 3 the name is
        // "callBack_3.json". The next branch replaces it when a custom order folder applies,
        // keeping the same timestamp and file name.
        String callback = PathUtil.modelEditOutputPath(req.getModelType(), req.getWorkspace(), req.getOrderId(),
                order.getLabOrderNum(), Long.toString(time)) + "callBack_" + req.getStartVersion() + ".json";
        if (orderFolderPath != null) {
            callback = PathCustomizeUtil.modelEditOutputPath(req.getModelType(), orderFolderPath, Long.toString(time)) + "callBack_" + req.getStartVersion() + ".json";
        }
        OrderOptType optType = req.getModelType() == 0 ? OrderOptType.ME_DIE_SPLIT_START : OrderOptType.ME_REPAIR_START;
        // The start is logged and the operate staff is updated before the response is returned, so
        // both are stored even if the client never launches the tool.
        orderOperationService.record(req.getOrderId(), optType.code);
        // 同步设置订单开始操作人
        orderService.updateOperateStaff(req.getOrderId());

        StartMERes res = new StartMERes();
        res.setExeStart(exeStart);
        res.setWriteFileList(writeFileList);
        res.setCallBackJsonAbsolutePath(Collections.singletonList(callback));
        res.setScanSourceId(req.getScanSourceId());
        return res;
    }

    /**
     * Returns one download entry per SCAN_MODEL or SCAN_ORAL model of the order, in the order
     * getModel yields them. No scan models gives an empty list.
     */
    @Override
    public List<LocalFileDto> startMeDownload(AppboxStartDownloadReq req) {
        List<OrderModel> modelList = orderModelService.getModel(req.getOrderId(),
                Arrays.asList(ModelTypeEnum.SCAN_MODEL.code, ModelTypeEnum.SCAN_ORAL.code));

        return modelList.stream().map(m -> localFileService.commonModelDownload(req.getWorkspace(), m, req.getList()))
                .collect(Collectors.toList());
    }


    /**
     * Returns the scan file plus the last editor temp file and says whether that temp file was
     * made from the current scan. A meType of -1 selects the repair temp; any other value selects
     * the die-split temp.
     */
    @Override
    public AppboxStartMEDownloadRes startMEDownloadV2(AppboxStartMEDownloadReq req) {
        List<OrderModel> list = orderModelService.getModel(req.getOrderId(),
                Arrays.asList(ModelTypeEnum.SCAN_MODEL.code, ModelTypeEnum.SCAN_ORAL.code));
        // The first scan model is taken as the current scan. An order with no scan models makes
        // get(0) throw IndexOutOfBoundsException.
        OrderModel scanModel = list.get(0);
        final AppboxStartMEDownloadRes res = new AppboxStartMEDownloadRes();
        res.setScanSourceId(scanModel.getId());
        res.setScanFile(localFileService.commonModelDownload(req.getWorkspace(), scanModel, req.getList()));

        ModelTypeEnum modelType = req.getMeType() == -1 ? ModelTypeEnum.ME_REPAIR_TEMP : ModelTypeEnum.ME_DIE_SPLIT_TEMP;
        List<OrderModel> tempList = orderModelService.getModel(req.getOrderId(),
                Collections.singletonList(modelType.code));
        // With no temp model the flag is false and tempFile stays unset. The order is not even
        // loaded.
        if (CollectionUtils.isEmpty(tempList)) {
            res.setIsTempFileValid(Boolean.FALSE);
            return res;
        }
        OrderModel tempModel = tempList.get(0);
        Order order = orderService.getById(req.getOrderId());
        String orderFolderPath = FieldSelectorUtils.getOrderFolderPath(req.getList(), order);
        res.setTempFile(localFileService.meTempDownload(tempModel, req.getWorkspace(), req.getMeType(), orderFolderPath));

        // Valid only when the temp model's scanFileId equals the current scan id. For scan "A", a
        // temp with scanFileId "A" is valid and one with "B" is not.
        res.setIsTempFileValid(scanModel.getId().equals(tempModel.getScanFileId()));
        return res;
    }

    /**
     * Unlike startMEDownloadV2, a missing scan model is tolerated: the origin fields just stay
     * unset. The last repair temp and its source files are then filled in by setTempFileInfo.
     */
    @Override
    public AppboxStartMERepairDownloadRes startMERepairDownload(AppboxStartMEDownloadReq req) {
        AppboxStartMERepairDownloadRes res = new AppboxStartMERepairDownloadRes();

        //元数据获取
        List<OrderModel> scanModels = orderModelService.getModel(req.getOrderId(),
                Arrays.asList(ModelTypeEnum.SCAN_MODEL.code, ModelTypeEnum.SCAN_ORAL.code));
        if (!CollectionUtils.isEmpty(scanModels)) {
            res.setOriginScanFileId(scanModels.get(0).getId());
            // getFirst returns the same element as the get(0) used on the line above.
            res.setOriginScanFile(localFileService.commonModelDownload(req.getWorkspace(), scanModels.getFirst(),
                    req.getList()));
        }

        setTempFileInfo(req.getOrderId(), req.getWorkspace(), req.getList(), ModelTypeEnum.ME_REPAIR_TEMP,
                res::setLastTempFile, res::setLastScanFileId, res::setLastScanFiles);
        return res;
    }

    /**
     * The new source is chosen dynamically by getLatestSourceModel, so it may be several design or
     * result models rather than one scan. The last die-split temp and its sources are then
     * attached for comparison by the client.
     */
    @Override
    public AppboxStartMESplitDownloadRes startMESplitDownload(AppboxStartMEDownloadReq req) {
        AppboxStartMESplitDownloadRes res = new AppboxStartMESplitDownloadRes();
        // 动态获取最新的元数据，并设置源元数据ID，下载源元数据
        List<OrderModel> sourceModels = getLatestSourceModel(req.getOrderId());
        // The sorted comma-joined ID has the same form that setTempFileInfo produces. The client
        // can therefore compare new and last source IDs as plain strings.
        res.setNewScanFileId(getSourceModelId(sourceModels));
        res.setNewScanFiles(getSourceLocalFile(req.getWorkspace(), sourceModels, req.getList()));

        setTempFileInfo(req.getOrderId(), req.getWorkspace(), req.getList(), ModelTypeEnum.ME_DIE_SPLIT_TEMP,
                res::setLastTempFile, res::setLastScanFileId, res::setLastScanFiles);
        return res;
    }

    /**
     * Downloads every scan file of the order, then appends the newest non-deleted margin-line JSON
     * when one exists. Its local path is redirected so it sits beside the first scan file.
     */
    @Override
    public List<LocalFileDto> startMarginLineDownload(StartMarginLineDownloadReq req) {
        List<OrderModel> scanFile = orderModelService.getScanFile(req.getOrderId());
        List<LocalFileDto> list =
                new ArrayList<>(scanFile.stream().map(f -> localFileService.commonModelDownload(req.getWorkspace(), f, req.getList())).toList());

        // Filters by order, margin-line type and not deleted, sorted by gmtCreate descending, so
        // the newest matching record is the one asked for.
        OrderModel marginLineModel = orderModelService.lambdaQuery()
                .eq(OrderModel::getOrderId, req.getOrderId())
                .eq(OrderModel::getType, ModelTypeEnum.MARGIN_LINE_JSON.code)
                .eq(OrderModel::getIsDelete, Boolean.FALSE)
                .orderByDesc(OrderModel::getGmtCreate).one();

        if (marginLineModel != null) {
            LocalFileDto localFileDto = localFileService.commonModelDownload(req.getWorkspace(), marginLineModel, req.getList());
            // Reached only when a margin-line model exists. getFirst then needs at least one scan
            // file, or it throws NoSuchElementException.
            LocalFileDto first = list.getFirst();
            // If the first scan is a zip to be unpacked, MarginLine.json goes into its unzip
            // target folder. If it is a plain file, it goes into that file's parent folder.
            // Otherwise the path from commonModelDownload is kept.
            if (first.getZipTarget() != null && Objects.equals(first.getNeedZip(), LocalFileUtil.NEED_UNZIP)) {
                localFileDto.setLocalPath(first.getZipTarget() + "/MarginLine.json");
            } else if (first.getLocalPath() != null && Objects.equals(first.getNeedZip(), LocalFileUtil.NEED_ZIP_NO)) {
                // 将马金线文件放入第一个扫描文件所在的文件夹内
                Path path = Paths.get(first.getLocalPath());
                // For a first scan at "D:/ws/7/scan/upper.stl" the parent is "D:/ws/7/scan". After
                // PathUtil.getPath, "/MarginLine.json" is appended to it.
                Path parent = path.getParent();
                localFileDto.setLocalPath(PathUtil.getPath(parent.toString()) + "/MarginLine.json");
            }
            list.add(localFileDto);
        }

        return list;
    }

    /**
     * Builds a margin-line launch: executable and parameters, four files to write, and one
     * callback path. The same timestamp goes to the PathLocator output folder and the callback
     * path, so both point into the same run folder.
     */
    @Override
    public StartMarginLineRes startMarginLine(StartMarginLineReq req) {
        Order order = orderService.getOrderById(req.getOrderId());
        long time = DateUtil.nowByStamp();
        ExeStartDto exeStartDto = marginLineExeStart(req);

        List<WriteFileDto> writeFile = getMarginLineWriteFile(req, exeStartDto, time);
        String orderFolderPath = FieldSelectorUtils.getOrderFolderPath(req.getList(), order);
        // Without a custom order folder the callback path comes from the workspace, order id and
        // lab order number. With one, only the folder, timestamp and start version are used.
        String callbackJson = orderFolderPath == null ? PathUtil.marginLineCallbackPath(req.getWorkspace(),
                req.getOrderId(), order.getLabOrderNum(),
                String.valueOf(time), req.getStartVersion().toString()) :
                PathCustomizeUtil.marginLineCallbackPath(orderFolderPath, String.valueOf(time), req.getStartVersion().toString());

        StartMarginLineRes res = new StartMarginLineRes();
        res.setOrderId(req.getOrderId());
        res.setExeStart(exeStartDto);
        res.setWriteFileList(writeFile);
        res.setCallBackJsonAbsolutePath(List.of(callbackJson));
        return res;
    }

    /**
     * Gives the local output path and the cloud upload path for a margin-line file. The output
     * folder is stamped with the current time, so each call yields a new folder. Custom order
     * folders are not consulted here.
     */
    @Override
    public GenMarginLineRes genMarginLine(GenMarginLineReq req) {
        Order order = orderService.getOrderById(req.getOrderId());
        String out = PathUtil.marginLineOutputPath(req.getWorkspace(), order.getId(),
                order.getLabOrderNum(), String.valueOf(DateUtil.nowByStamp()))
                + "MarginLine.json";
        // The cloud key is derived from the order, the margin-line upload task code and the fixed
        // file name.
        String upload = cloudPathService.getCloudPath(req.getOrderId(), TaskTypeEnum.MARGIN_LINE_JSON_UPLOAD.getCode(), "MarginLine.json");

        GenMarginLineRes res = new GenMarginLineRes();
        res.setOutPath(out);
        res.setUploadPath(upload);
        return res;
    }

    /**
     * Replaces the order's margin-line record with one built from the uploaded local and cloud
     * paths.
     */
    @Override
    public void uploadMarginLine(UploadMarginLineReq req) {
        Order order = orderService.getOrderById(req.getOrderId());
        OrderModel orderModel = orderModelService.buildMarginLineModel(order, req.getLocalPath(), req.getCloudPath());
        // Clearing happens after building but before saving. If save came first, clearModel would
        // also remove the new record, leaving the order with no margin line.
        orderModelService.clearModel(req.getOrderId(), List.of(ModelTypeEnum.MARGIN_LINE_JSON.code));
        orderModelService.save(orderModel);
    }

    /**
     * Looks up the product first in the Soreal software list and copies its fields into a
     * SoftWareDetailDto. If it is absent there, the App Box detail service answers instead.
     */
    @Override
    public SoftWareDetailDto getSoftwareInfo(Long productionId) {
        // The whole list is fetched and filtered in memory; findFirst keeps the first entry whose
        // id equals productionId.
        SorealSoftwareDto sorealSoftwareDto = rpcSoftwareService.getSorealSoftWareList().getData().stream().filter(s -> s.getId().equals(productionId)).findFirst().orElse(null);
        if (ObjectUtils.isEmpty(sorealSoftwareDto)) {
            return rpcSoftwareService.getAppBoxSoftWareDetail(productionId).getData();
        }
        SoftWareDetailDto result = new SoftWareDetailDto();
        // toIntExact throws ArithmeticException if the id does not fit in an int.
        result.setProductId(Math.toIntExact(sorealSoftwareDto.getId()));
        result.setVersionName(sorealSoftwareDto.getVersionName());
        result.setName(sorealSoftwareDto.getName());
        result.setPackageSize(sorealSoftwareDto.getPackageSize());
        result.setBigLogo(sorealSoftwareDto.getBigLogo());
        // The list entry carries a single version name, so it fills both the version name and the
        // latest version number.
        result.setLatestVersionNumber(sorealSoftwareDto.getVersionName());
        result.setLocalFileRes(sorealSoftwareDto.getLocalFileRes());
        result.setIsForeign(sorealSoftwareDto.getIsForeign());
        result.setMinioConfigDto(sorealSoftwareDto.getMinioConfigDto());
        result.setSorealSoftwareExpansionResps(sorealSoftwareDto.getSorealSoftwareExpansionResps());
        return result;
    }

    @Override
    public String uploadGenBaseModelCloudPath(String orderId, String filename) {
        // Cloud keys for base models use the fixed task segment "genBase" plus the file name.
        return cloudPathService.getCloudPath(orderId, "genBase", filename);
    }

    /**
     * Same clear-then-save order as uploadMarginLine. After the call, the new GEN_BASE model is
     * the only one the order keeps.
     */
    @Override
    public void uploadGenBaseModel(GenBaseModelUploadReq req) {
        Order order = orderService.getOrderById(req.getOrderId());
        OrderModel orderModel = orderModelService.buildGenModel(order, req.getLocalPath(), req.getCloudPath());
        orderModelService.clearModel(req.getOrderId(), List.of(ModelTypeEnum.GEN_BASE.code));
        orderModelService.save(orderModel);
    }

    @Override
    public String uploadGumModelCloudPath(String orderId, String filename) {
        // Cloud keys for gum models use the fixed task segment "gum".
        return cloudPathService.getCloudPath(orderId, "gum", filename);
    }

    /**
     * No clearing here: each upload adds another GUM_MODEL record, so several can coexist until
     * deleteGumModel runs.
     */
    @Override
    public void uploadGumModel(GumModelUploadReq req) {
        Order order = orderService.getOrderById(req.getOrderId());
        OrderModel orderModel = orderModelService.buildGumModel(order, req.getLocalPath(), req.getCloudPath());
        orderModelService.save(orderModel);
    }

    /**
     * Removes every GUM_MODEL record of the order. The stored paths that clearModel returns are
     * then deleted from object storage without waiting for completion.
     */
    @Override
    public void deleteGumModel(String orderId) {
        List<String> deletePathList = orderModelService.clearModel(orderId, List.of(ModelTypeEnum.GUM_MODEL.code));
        minioService.removeAsyncSneakyThrow(deletePathList);
    }

    /**
     * 设置临时件下载相关信息
     *
     * @param orderId        订单号
     * @param workspace      工作区
     * @param list           特殊文件夹处理的集合
     * @param modelType      临时件类型
     * @param tempFileSetter 设置临时件下载信息
     * @param sourceIdSetter 设置源元数据ID
     * @param sourceFileSetter 设置源元数据文件
     */
    private void setTempFileInfo(String orderId, String workspace, List<OrderStoragePathConfig> list,
                                 ModelTypeEnum modelType,
                                 Consumer<LocalFileDto> tempFileSetter,
                                 Consumer<String> sourceIdSetter,
                                 Consumer<List<LocalFileDto>> sourceFileSetter) {
        // 元数据获取
        List<OrderModel> tempList = orderModelService.getModel(orderId, Collections.singletonList(modelType.code));
        // With no temp model of this type, none of the three setters is called, so those response
        // fields keep their defaults.
        if (!CollectionUtils.isEmpty(tempList)) {
            tempFileSetter.accept(localFileService.commonModelDownload(workspace, tempList.getFirst(), list));
            // scanFileId holds one or more source ids joined by commas. For "12,15" both models
            // are loaded; a temp model without a scanFileId would fail here.
            List<OrderModel> relationModels = orderModelService.getByIds(Arrays.asList(tempList.getFirst().getScanFileId().split(",")));
            // If none of the listed source models can be found, only the temp file is set on the
            // response.
            if (!CollectionUtils.isEmpty(relationModels)) {
                // 上次的源文件统一按列表处理，源元数据ID用逗号拼接传递给客户端
                sourceIdSetter.accept(getSourceModelId(relationModels));
                sourceFileSetter.accept(getSourceLocalFile(workspace, relationModels, list));
            }
        }
    }

    /**
     * Sorting makes the result independent of query order, so equal sets give equal strings. The
     * sort is on strings, so "9" comes after "10": ids 9 and 10 give "10,9".
     */
    private String getSourceModelId(List<OrderModel> sourceModels) {
        // 多个源元数据ID排序后用逗号拼接
        return sourceModels.stream().map(OrderModel::getId).sorted().collect(Collectors.joining(","));
    }

    /**
     * One download entry per model, in the same order as the input list.
     */
    private List<LocalFileDto> getSourceLocalFile(String workspace, List<OrderModel> sourceModels, List<OrderStoragePathConfig> list) {
        return sourceModels.stream().map(m -> localFileService.commonModelDownload(workspace, m, list))
                .collect(Collectors.toList());
    }

    /**
     * 获取最新的源元数据
     * 最新的为SCAN_MODEL或SCAN_ORAL时只返回它，否则返回所有ME_REPAIR_DESIGN和SCAN_RESULT元数据
     *
     * @param orderId 订单id
     * @return 最新的源元数据
     */
    private List<OrderModel> getLatestSourceModel(String orderId) {
        // Gathers every scan, oral scan, repair design and scan result model of the order as
        // candidates for the newest source.
        List<OrderModel> list = orderModelService.getModel(orderId, Arrays.asList(ModelTypeEnum.SCAN_MODEL.code,
                ModelTypeEnum.SCAN_ORAL.code,
                ModelTypeEnum.ME_REPAIR_DESIGN.code,
                ModelTypeEnum.SCAN_RESULT.code));
        // Sorts in place, newest gmtCreate first. getModel must therefore return a mutable list,
        // and every candidate needs a gmtCreate.
        list.sort(Comparator.comparingLong(OrderModel::getGmtCreate).reversed());
        // An order with no candidates makes get(0) throw.
        OrderModel orderModel = list.get(0);
        //如果源元数据为SCAN_MODEL、SCAN_ORAL，则直接返回；否则筛选ME_REPAIR_DESIGN、SCAN_RESULT
        if (orderModel.getType() == ModelTypeEnum.SCAN_MODEL.code ||
                orderModel.getType() == ModelTypeEnum.SCAN_ORAL.code) {
            return Collections.singletonList(orderModel);
        } else {
            // All design and result models are returned, not only the newest. Given SCAN_RESULT at
            // 30, SCAN_MODEL at 20 and ME_REPAIR_DESIGN at 10, the result is SCAN_RESULT then
            // ME_REPAIR_DESIGN; the filter keeps the newest-first order.
            return list.stream().filter(m -> m.getType() == ModelTypeEnum.ME_REPAIR_DESIGN.code
                    || m.getType() == ModelTypeEnum.SCAN_RESULT.code).collect(Collectors.toList());
        }
    }


    /**
     * Downloads the requested models and returns a viewer launch built from the registry list,
     * with fixed parameters and a start JSON.
     */
    @Override
    public StartUpViewerRes startUpViewer(StartUpViewerReq req) {
        // 元数据获取
        List<OrderModel> modelList = orderModelService.getByIds(req.getModelIds());
        List<LocalFileDto> localFileList = modelList.stream()
                .map(model -> localFileService.commonModelDownload(req.getWorkspace(), model, req.getList()))
                .collect(Collectors.toList());

        List<String> paramList = new ArrayList<>();
        // Viewer parameters are fixed except the order id; the language is hard-coded here rather
        // than taken from SecurityContext as in the other start methods.
        paramList.add("ordersid=" + req.getOrderId());
        paramList.add("modelSource=UPLink");
        paramList.add("uplinkLanguage=chinese");

        Map<String, String> map = RegistryUtil.getInfo(req.getRegistryList());
        ExeStartDto exeStart = new ExeStartDto();
        // The viewer path is used as read from the registry, without the trailing backslash added
        // for the model editor.
        exeStart.setPath(map.get(RegistryUtil.PATH));
        exeStart.setName(map.get(RegistryUtil.APP));
        exeStart.setExtraParamList(paramList);

        Map<String, Object> startJson = new HashMap<>();
        startJson.put("upViewPath", null);
        startJson.put("upViewType", "1");
        startJson.put("upViewVersion", "");
        // modelList is a relative folder, e.g. "uplinkTemp/42/" for order 42.
        startJson.put("modelList", "uplinkTemp/" + req.getOrderId() + "/");

        StartUpViewerRes res = new StartUpViewerRes();
        res.setLocalFileList(localFileList);
        res.setStartJson(startJson);
        res.setExeStart(exeStart);

        return res;
    }

    /**
     * Returns the editor's three files in this order: UPDental.json in the software folder,
     * UPDentalModelEditorInfo.json in the scan source folder, and PathLocator.json in the work
     * folder. A missing order stops the launch with ORDER_NOT_EXISTS.
     */
    private List<WriteFileDto> getMEWriteFile(StartMEReq req, ExeStartDto exeStart, long time, String orderFolderPath) {
        Order order = orderService.getOrderById(req.getOrderId());
        if (order == null) {
            throw GlobalException.except(StateCode.ORDER_NOT_EXISTS);
        }

        List<WriteFileDto> list = new ArrayList<>();
        // exeStart.getPath() already ends in a backslash (see getUp3dModelEditorExeStart), and
        // "/UPDental.json" is appended to it later.
        list.add(getMeUpDentalInfo(req, exeStart.getPath(), orderFolderPath));
        list.add(getMEOrderInfo(req, order));
        list.add(getPathLocator(req, time, orderFolderPath));
        return list;
    }

    /**
     * Returns the margin-line tool's four files: UPDental.json, then BusinessInfo.json and
     * UPDentalInfo.json in the scan source folder, then PathLocator.json in the work folder.
     */
    private List<WriteFileDto> getMarginLineWriteFile(StartMarginLineReq req, ExeStartDto exeStart, long time) {
        List<WriteFileDto> list = new ArrayList<>();
        list.add(marginLineUpDentalInfo(req, exeStart.getPath()));
        list.add(marginLineBusinessInfo(req));
        list.add(marginLineOrderInfo(req));
        list.add(marginLinePathLocatorInfo(req, time));
        return list;
    }

    /**
     * Tells the margin-line tool where to read the scan and where to put its output and temp
     * files. The output folder is tied to the same timestamp as the callback path.
     */
    private WriteFileDto marginLinePathLocatorInfo(StartMarginLineReq req, long time) {
        Order order = orderService.getOrderById(req.getOrderId());
        String orderFolderPath = FieldSelectorUtils.getOrderFolderPath(req.getList(), order);
        Map<String, String> data = new HashMap<>();
        data.put("inputPath", PathUtil.getPath(req.getScanSourcePath()));
        // Default paths go through PathUtil.getLocalPath, custom-folder paths through
        // PathUtil.getPath.
        data.put("outputPath", orderFolderPath == null ? PathUtil.getLocalPath(PathUtil.marginLineOutputPath(req.getWorkspace(), req.getOrderId(),
                order.getLabOrderNum(),
                String.valueOf(time))) :
                PathUtil.getPath(PathCustomizeUtil.marginLineOutputPath(orderFolderPath, String.valueOf(time))));
        // Only the default temp path gets a trailing backslash appended here.
        data.put("tempPath", orderFolderPath == null ? PathUtil.getLocalPath(PathUtil.marginLineTempPath(req.getWorkspace(), req.getOrderId(),
                order.getLabOrderNum())) + "\\" :
                PathUtil.getPath(PathCustomizeUtil.marginLineTempPath(orderFolderPath)));

        WriteFileDto writeFile = new WriteFileDto();
        writeFile.setData(data);
        // The default work path goes through PathUtil.getPath; a custom-folder work path is used
        // unchanged before "PathLocator.json" is appended.
        String path = orderFolderPath == null ? PathUtil.getPath(PathUtil.marginLineWorkPath(req.getWorkspace(), req.getOrderId(),
                order.getLabOrderNum())) : PathCustomizeUtil.marginLineWorkPath(orderFolderPath);
        writeFile.setFilePath(path + "PathLocator.json");
        writeFile.setMethod(FileMethodEnum.TRUNCATE.code);
        return writeFile;
    }

    /**
     * Writes the order and patient data for the tool as UPDentalInfo.json in the scan source
     * folder. The doctor name comes from the order's contacts, and startType is fixed at 2.
     */
    private WriteFileDto marginLineOrderInfo(StartMarginLineReq req) {
        Order order = orderService.getOrderById(req.getOrderId());

        StartMarginLineOrderDataDto dto = new StartMarginLineOrderDataDto();
        dto.setOrderId(order.getId());
        dto.setStartType(2);
        dto.setPatientName(order.getPatientName());
        dto.setDoctorName(order.getContacts());
        // Four image subfolders are named under the scan source path, e.g. "<scan>/patientPhoto/"
        // and "<scan>/cBCTFile/".
        dto.setPatientPhoto(PathUtil.getPath(req.getScanSourcePath()) + "patientPhoto/");
        dto.setPatientX(PathUtil.getPath(req.getScanSourcePath()) + "patientX/");
        dto.setOralImaging(PathUtil.getPath(req.getScanSourcePath()) + "oralImaging/");
        dto.setCBCTFile(PathUtil.getPath(req.getScanSourcePath()) + "cBCTFile/");

        WriteFileDto writeFile = new WriteFileDto();
        writeFile.setData(dto);
        writeFile.setFilePath(PathUtil.getPath(req.getScanSourcePath() + "/UPDentalInfo.json"));
        writeFile.setMethod(FileMethodEnum.TRUNCATE.code);
        return writeFile;
    }

    /**
     * Describes the teeth to trace and whether an earlier margin line exists, written as
     * BusinessInfo.json in the scan source folder.
     */
    private WriteFileDto marginLineBusinessInfo(StartMarginLineReq req) {
        List<StyleUnit> styleUnitList = styleUnitService.getStyleUnitByOrderId(req.getOrderId());
        List<MarginLineToothDto> marginLineToothDtoList = new ArrayList<>();
        for (StyleUnit styleUnit : styleUnitList) {
            MarginLineToothDto marginLineToothDto = new MarginLineToothDto();
            // A comma-separated tooth value becomes a list and a single value an integer:
            // "11,12,13" gives [11, 12, 13] and "21" gives 21. A non-numeric part throws
            // NumberFormatException.
            marginLineToothDto.setTooth(styleUnit.getTooth().contains(",") ?
                    Arrays.stream(styleUnit.getTooth().split(",")).map(Integer::valueOf).collect(Collectors.toList()) :
                    Integer.valueOf(styleUnit.getTooth()));
            marginLineToothDto.setRepairType(styleUnit.getStyleType());
            // Units whose style type ToothEnum.isBridge accepts are sent with needIdentify false;
            // all others with true.
            marginLineToothDto.setNeedIdentify(!ToothEnum.isBridge(styleUnit.getStyleType()));
            marginLineToothDtoList.add(marginLineToothDto);
        }

        // Only single-tooth units are put up for editing, and the Set drops duplicates. Units
        // "11,12,13", "21" and "21" yield {21}.
        Set<Integer> list = styleUnitList.stream().map(StyleUnit::getTooth).filter(t -> !t.contains(","))
                .map(Integer::valueOf).collect(Collectors.toSet());

        OrderModel marginLineModel = orderModelService.lambdaQuery()
                .eq(OrderModel::getOrderId, req.getOrderId())
                .eq(OrderModel::getType, ModelTypeEnum.MARGIN_LINE_JSON.code)
                .eq(OrderModel::getIsDelete, Boolean.FALSE)
                .orderByDesc(OrderModel::getGmtCreate).one();

        Map<String, Object> data = new HashMap<>();
        // The entry is "marginLine.json" when a saved margin-line model exists, otherwise an empty
        // string.
        data.put("marginLine", Objects.isNull(marginLineModel) ? "" : "marginLine.json");
        data.put("notationType", "FDI");
        data.put("teethInfo", marginLineToothDtoList);
        data.put("toBeEditedFid", list);

        WriteFileDto writeFile = new WriteFileDto();
        writeFile.setData(data);
        writeFile.setFilePath(PathUtil.getPath(req.getScanSourcePath() + "/BusinessInfo.json"));
        writeFile.setMethod(FileMethodEnum.TRUNCATE.code);
        return writeFile;
    }

    /**
     * Writes UPDental.json into the margin-line tool's software folder, giving the order work
     * folder: a workspace path without a custom folder, or the custom folder's work path with one.
     */
    private WriteFileDto marginLineUpDentalInfo(StartMarginLineReq req, String softPath) {
        Order order = orderService.getOrderById(req.getOrderId());

        Map<String, Object> data = new HashMap<>();
        String orderFolderPath = FieldSelectorUtils.getOrderFolderPath(req.getList(), order);
        data.put("orderPath", orderFolderPath == null ? PathUtil.getLocalPath(PathUtil.marginLineWorkPath(req.getWorkspace(), req.getOrderId(),
                order.getLabOrderNum())) : PathCustomizeUtil.marginLineWorkPath(orderFolderPath));

        WriteFileDto writeFile = new WriteFileDto();
        writeFile.setData(data);
        writeFile.setFilePath(PathUtil.getPath(softPath + "/UPDental.json"));
        writeFile.setMethod(FileMethodEnum.TRUNCATE.code);
        return writeFile;
    }

    /**
     * Writes UPDental.json into the editor's software folder with the model type and the order
     * work folder. The custom-folder path replaces the workspace path when one applies.
     */
    private WriteFileDto getMeUpDentalInfo(StartMEReq req, String softPath, String orderFolderPath) {
        Order order = orderService.getOrderById(req.getOrderId());

        String orderPath = PathUtil.modelEditWorkPath(req.getModelType(), req.getWorkspace(), req.getOrderId(),
                order.getLabOrderNum());
        if (orderFolderPath != null) {   // 特殊文件夹的处理
            orderPath = PathCustomizeUtil.modelEditWorkPath(req.getModelType(), orderFolderPath);
        }
        Map<String, Object> data = new HashMap<>();
        data.put("modelType", req.getModelType());
        data.put("orderPath", PathUtil.getPath(orderPath));

        WriteFileDto writeFile = new WriteFileDto();
        writeFile.setData(data);
        writeFile.setFilePath(PathUtil.getPath(softPath + "/UPDental.json"));
        writeFile.setMethod(FileMethodEnum.TRUNCATE.code);
        return writeFile;
    }

    /**
     * Wraps the editor order data from getMEOrderInfoData as UPDentalModelEditorInfo.json in the
     * scan source folder.
     */
    private WriteFileDto getMEOrderInfo(StartMEReq req, Order order) {
        WriteFileDto writeFile = new WriteFileDto();
        writeFile.setData(getMEOrderInfoData(req, order));
        writeFile.setFilePath(PathUtil.getPath(req.getScanSourcePath() + "/UPDentalModelEditorInfo.json"));
        writeFile.setMethod(FileMethodEnum.TRUNCATE.code);
        return writeFile;
    }

    /**
     * All three default paths are computed first and then fully replaced when a custom order
     * folder applies. The same time value keeps outputPath aligned with the callback path built in
     * startME.
     */
    private WriteFileDto getPathLocator(StartMEReq req, long time, String orderFolderPath) {
        Order order = orderService.getOrderById(req.getOrderId());

        String workPath = PathUtil.modelEditWorkPath(req.getModelType(), req.getWorkspace(), req.getOrderId(),
                order.getLabOrderNum());
        String outputPath = PathUtil.modelEditOutputPath(req.getModelType(), req.getWorkspace(), req.getOrderId(),
                order.getLabOrderNum(), String.valueOf(time));
        String tempPath = PathUtil.modelEditTempPath(req.getModelType(), req.getWorkspace(), req.getOrderId(),
                order.getLabOrderNum());
        if (orderFolderPath != null) { // 特殊文件夹的处理
            workPath = PathCustomizeUtil.modelEditWorkPath(req.getModelType(), orderFolderPath);
            outputPath = PathCustomizeUtil.modelEditOutputPath(req.getModelType(), orderFolderPath, String.valueOf(time));
            tempPath = PathCustomizeUtil.modelEditTempPath(req.getModelType(), orderFolderPath);
        }
        Map<String, String> data = new HashMap<>();
        data.put("inputPath", PathUtil.getPath(req.getScanSourcePath()));
        data.put("outputPath", PathUtil.getPath(outputPath));
        data.put("tempPath", PathUtil.getPath(tempPath));

        WriteFileDto writeFile = new WriteFileDto();
        writeFile.setData(data);
        writeFile.setFilePath(PathUtil.getPath(workPath + "PathLocator.json"));
        writeFile.setMethod(FileMethodEnum.TRUNCATE.code);
        return writeFile;
    }

    /**
     * Builds the editor's tooth list from repair and implant units. A repair unit sharing a tooth
     * with an implant unit becomes one entry carrying both a preparation type and an implant type.
     * Lone implant units appear on their own, and bridge repair units go to a separate bridge
     * list.
     */
    private MEInfoDataDto getMEOrderInfoData(StartMEReq req, Order order) {
        List<StyleUnit> all = styleUnitService.getStyleUnit(order.getId(),
                Arrays.asList(RepairTypeEnum.TOOTH_REPAIR_TYPE.code, RepairTypeEnum.TOOTH_PLANT_TYPE.code));
        // Groups repair and implant units by their tooth string, so a tooth with both a crown and
        // an implant maps to a list of two.
        Map<String, List<StyleUnit>> toothMap = all.stream().collect(Collectors.groupingBy(StyleUnit::getTooth));

        List<StyleUnit> resultUnits = all.stream()
                .filter(u -> u.getRepairType() == RepairTypeEnum.TOOTH_REPAIR_TYPE.code)
                .filter(u -> u.getStyleType() != ToothEnum.TOOTH_BRIDGE_TYPE.code)
                .collect(Collectors.toList());
        // An implant unit is listed on its own only if no other unit shares its tooth and it is
        // not a rod-clamp type. With a crown and an implant on "36", only the crown entry is kept.
        List<StyleUnit> singlePlants = all.stream()
                .filter(u -> u.getRepairType() == RepairTypeEnum.TOOTH_PLANT_TYPE.code)
                .filter(u -> toothMap.get(u.getTooth()).size() == 1)
                .filter(u -> u.getStyleType() != ToothEnum.TOOTH_ROD_CLAMP_TYPE.code)
                .collect(Collectors.toList());
        resultUnits.addAll(singlePlants);

        List<String> bridgeList = all.stream()
                .filter(u -> u.getRepairType() == RepairTypeEnum.TOOTH_REPAIR_TYPE.code)
                .filter(u -> u.getStyleType() == ToothEnum.TOOTH_BRIDGE_TYPE.code)
                .map(StyleUnit::getTooth)
                .collect(Collectors.toList());

        List<METoothDto> toothList = new ArrayList<>();
        for (StyleUnit unit : resultUnits) {
            METoothDto tooth = new METoothDto();
            tooth.setTooth(Integer.valueOf(unit.getTooth()));
            tooth.setPreparationType(ParamConversionUtil.getPreparationType(unit.getStyleType()));

            if (unit.getRepairType() == RepairTypeEnum.TOOTH_PLANT_TYPE.code) {
                tooth.setImplantType(ParamConversionUtil.getImplantType(unit.getStyleType()));
            } else if (toothMap.get(unit.getTooth()).size() > 1) {
                List<StyleUnit> list = toothMap.get(unit.getTooth());
                // Only the first two group members are checked: if the first is not an implant
                // unit, the second is used.
                StyleUnit plant = (list.get(0).getRepairType() == RepairTypeEnum.TOOTH_PLANT_TYPE.code)
                        ? list.get(0) : list.get(1);
                tooth.setImplantType(ParamConversionUtil.getImplantType(plant.getStyleType()));
            }
            toothList.add(tooth);
        }

        MEInfoDataDto data = new MEInfoDataDto();
        data.setToothList(toothList);
        data.setBridgeList(bridgeList);
        data.setOrderId(Long.valueOf(order.getId()));
        data.setNotationType(req.getNotationType());
        data.setOrderNum(order.getOrderNum());
        data.setScanFrom(0L);
        // The staff id comes from the current security context. requireNonNull throws if none is
        // set, and Long.valueOf throws if it is not numeric.
        data.setStaffId(Long.valueOf(Objects.requireNonNull(SecurityContext.getStaffId())));
        data.setProcessFile(req.getProcessFile());

        // These editor parameters are fixed values, not read from the request or the order.
        data.setMarginWidth(0.15);
        data.setRetentiveGroovesWidth(0.1);
        data.setFasteningNailWidth(0.05);
        data.setFasteningNailHeight(0.3);
        data.setNailGrooves(0.05);
        data.setDilateWidth(1.0);
        data.setDilateHeight(1.0);
        data.setGenerateFixedDie(false);
        data.setHollow(true);
        data.setHollowWidth(2.0);
        data.setEliminatedOccInterference(true);
        data.setThreeDType(false);
        data.setThreeDTextThickness(1.6);
        data.setThreeDTextSize(1.0);
        data.setDrainHoleRadio(2.0);
        data.setSoftGumsGap(0.0);
        return data;
    }

    /**
     * Builds the model editor command from the registry list. The software path gets a trailing
     * backslash, and the translated UI language is passed under both UPDentalLanguage and
     * language.
     */
    private ExeStartDto getUp3dModelEditorExeStart(StartMEReq req) {
        Map<String, String> map = RegistryUtil.getInfo(req.getRegistryList());
        String app = map.get(RegistryUtil.APP);
        String softPath = map.get(RegistryUtil.PATH) + "\\";
        String language = TransLanguageUtil.languageTrans(SecurityContext.getLanguage());

        List<String> paramList = new ArrayList<>();
        paramList.add("orderId=" + req.getOrderId());
        paramList.add("orderSource=UPDental");
        paramList.add("UPDentalLanguage=" + language);
        paramList.add("startVersion=" + req.getStartVersion());
        paramList.add("--offline");
        paramList.add("language=" + language);

        ExeStartDto exeStartDto = new ExeStartDto();
        exeStartDto.setName(app);
        exeStartDto.setPath(softPath);
        exeStartDto.setExtraParamList(paramList);

        return exeStartDto;
    }

    /**
     * Builds the margin-line tool command like getUp3dModelEditorExeStart, except that the
     * registry path has no backslash appended and the fixed ID=3 and OrthoType=0 parameters are
     * added.
     */
    private ExeStartDto marginLineExeStart(StartMarginLineReq req) {
        Map<String, String> map = RegistryUtil.getInfo(req.getRegistryList());
        String app = map.get(RegistryUtil.APP);
        String softPath = map.get(RegistryUtil.PATH);
        String language = TransLanguageUtil.languageTrans(SecurityContext.getLanguage());

        List<String> paramList = new ArrayList<>();
        paramList.add("ID=3");
        paramList.add("orderId=" + req.getOrderId());
        paramList.add("orderSource=UPDental");
        paramList.add("OrthoType=0");
        paramList.add("UPDentalLanguage=" + language);
        paramList.add("language=" + language);
        paramList.add("startVersion=" + req.getStartVersion());
        paramList.add("--offline");

        ExeStartDto exeStartDto = new ExeStartDto();
        exeStartDto.setName(app);
        exeStartDto.setPath(softPath);
        exeStartDto.setExtraParamList(paramList);

        return exeStartDto;
    }

}
