/*
 * Turns a chair-side CAM upload request into a CAM order and a set of upload tasks, and then
 * handles the upload callbacks for those tasks. handleTask runs in two passes over the uploaded
 * files. The first pass builds blank specifications and model links from the machining files
 * (fileType 0) and then creates the CAM. The second pass registers one upload task and one local
 * file for every file. handleCallback later reads back the JSON task content written here. The
 * imageCache ties the two methods together: handleTask stores collet-to-image paths per CAM id,
 * and the NC-file callback reads them back.
 */
package com.prinono.dentalstation.service.impl;

import com.alibaba.fastjson.JSON;
import com.prinono.dentalstation.dao.SysSpecificationMapper;
import com.prinono.dentalstation.entity.dto.CallbackDto;
import com.prinono.dentalstation.entity.dto.CamCallBackDto;
import com.prinono.dentalstation.entity.dto.ChairCamUploadFileDto;
import com.prinono.dentalstation.entity.dto.EquipmentDto;
import com.prinono.dentalstation.entity.dto.LocalFileDto;
import com.prinono.dentalstation.entity.dto.upload.CamModelDto;
import com.prinono.dentalstation.entity.dto.upload.ChairCamBaseFileDto;
import com.prinono.dentalstation.entity.entity.mongo.Color;
import com.prinono.dentalstation.entity.entity.mongo.OnlineSysEquipment;
import com.prinono.dentalstation.entity.entity.mongo.OrderCam;
import com.prinono.dentalstation.entity.entity.mongo.OrderModel;
import com.prinono.dentalstation.entity.entity.mongo.UploadTask;
import com.prinono.dentalstation.entity.entity.mongo.UserMaterial;
import com.prinono.dentalstation.entity.entity.mongo.UserMaterialSpecification;
import com.prinono.dentalstation.entity.entity.sys.SysEmbryopiece;
import com.prinono.dentalstation.entity.enums.TaskTypeEnum;
import com.prinono.dentalstation.entity.request.AddCamReq;
import com.prinono.dentalstation.entity.request.AddCamSysEmbryopieceReq;
import com.prinono.dentalstation.entity.request.ChairCamUploadTaskReq;
import com.prinono.dentalstation.frame.simplecache.SimpleCache;
import com.prinono.dentalstation.repository.ColorRepository;
import com.prinono.dentalstation.repository.OnlineSysEquipmentRepository;
import com.prinono.dentalstation.service.CloudPathService;
import com.prinono.dentalstation.service.EmbryopieceService;
import com.prinono.dentalstation.service.EquipmentService;
import com.prinono.dentalstation.service.LocalFileService;
import com.prinono.dentalstation.service.OrderCamNcFileService;
import com.prinono.dentalstation.service.OrderCamService;
import com.prinono.dentalstation.service.OrderModelService;
import com.prinono.dentalstation.service.TaskHandleService;
import com.prinono.dentalstation.service.UploadTaskService;
import com.prinono.dentalstation.service.UserMaterialService;
import com.prinono.dentalstation.service.UserMaterialSpecificationService;
import com.prinono.dentalstation.util.BeanCopierUtil;
import com.prinono.dentalstation.util.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 椅旁cam资源合拼服务
 */
@Service
public class ChairCamTaskHandleServiceImpl implements TaskHandleService<ChairCamUploadTaskReq> {

    /**
     * Maps a CAM id to the cloud paths of its fileType 2 images, keyed by collet id. handleTask
     * fills it and the NC-file branch of handleCallback reads it. If the entry for a CAM is
     * absent, its NC files are saved with null images.
     */
    private final SimpleCache<String, Map<Integer, String>> imageCache = new SimpleCache<>(
            10, 600);

    @Autowired
    private OrderModelService orderModelService;
    @Autowired
    private SysSpecificationMapper sysSpecificationMapper;
    @Autowired
    private UserMaterialService userMaterialService;
    @Autowired
    private OrderCamService orderCamService;
    @Autowired
    private CloudPathService cloudPathService;
    @Autowired
    private UploadTaskService uploadTaskService;
    @Autowired
    private LocalFileService localFileService;
    @Autowired
    private OrderCamNcFileService orderCamNcFileService;
    @Autowired
    private EquipmentService equipmentService;
    @Autowired
    private UserMaterialSpecificationService userMaterialSpecificationService;
    @Autowired
    private EmbryopieceService embryopieceService;
    @Autowired
    private ColorRepository colorRepository;
    @Autowired
    private OnlineSysEquipmentRepository onlineSysEquipmentRepository;

    @Override
    public Set<TaskTypeEnum> handleTypes() {
        // This handler is chosen only for CHAIR_CAM_UPLOAD tasks.
        return asTypes(TaskTypeEnum.CHAIR_CAM_UPLOAD);
    }

    /**
     * 处理并生成任务
     * 1.先创建cam
     * 2.生成任务
     * 3.再生成本地生成的文件
     *
     * @param req 请求参数
     * @return 返回本地文件信息集合
     */
    @Override
    public List<LocalFileDto> handleTask(ChairCamUploadTaskReq req) {
        List<LocalFileDto> localFileDtos = new ArrayList<>();
        TaskTypeEnum taskType = TaskTypeEnum.getByCode(req.getTaskType());
        OnlineSysEquipment sysEquipment = null;
        String equipmentName = "";
        // A negative equipment id is looked up directly as online system equipment, and the CAM is
        // later flagged as dummy. A non-negative id goes through the equipment service, and its
        // sysId selects the system equipment.
        if (req.getEquipmentId() < 0) {
            sysEquipment = onlineSysEquipmentRepository.getById(req.getEquipmentId());
            equipmentName = sysEquipment.getEquipmentName();
        } else {
            EquipmentDto equipment = equipmentService.getEquipmentById(String.valueOf(req.getEquipmentId()));
            sysEquipment = onlineSysEquipmentRepository.getById(equipment.getSysId());
            equipmentName = equipment.getName();
        }


        List<AddCamSysEmbryopieceReq> specifications = new ArrayList<>();
        List<String> styleUnitIds = new ArrayList<>();
        List<ChairCamUploadFileDto> uploadFiles = req.getUploadFiles();
        // The first pass looks only at machining files (fileType 0). It gathers their design-unit
        // uuids for the model lookup and adds one specification per model info entry.
        for (ChairCamUploadFileDto uploadFile : uploadFiles) {
            for (ChairCamBaseFileDto file : uploadFile.getFiles()) {
                if (file.getFileType() != 0) {
                    continue;
                }
                List<String> desginUnitUnitIds = file.getModelInfoList().stream().map(CamModelDto::getDesginUnitUuid).toList();
                styleUnitIds.addAll(desginUnitUnitIds);
                getSpecifications(specifications, file);
            }
        }
        // The models are matched by style unit id within the request's batch. Collectors.toMap
        // throws IllegalStateException if two models share a style unit id.
        List<OrderModel> modelList = orderModelService.getModelsByStyleUnitIdsForCadCam(styleUnitIds, req.getBatchUuid());
        List<String> modelIds = modelList.stream().map(OrderModel::getId).collect(Collectors.toList());
        Map<String, String> modelIdMap = modelList.stream().collect(Collectors.toMap(OrderModel::getStyleUnitId, OrderModel::getId));


        // 创建cam
        AddCamReq addCamReq = new AddCamReq();
        addCamReq.setEnlargeScale("1.0000");
        // Only the first specification gets a batch, which is the first model's lab order number.
        // Both lists must be non-empty, otherwise get(0) throws IndexOutOfBoundsException.
        specifications.get(0).setBatch(modelList.get(0).getLabOrderNum());
        addCamReq.setSpecifications(specifications);
        addCamReq.setMaterialName("Glass");
        addCamReq.setEquipmentName(equipmentName);
        addCamReq.setFileModelIds(modelIds);
        addCamReq.setEquipmentId(String.valueOf(req.getEquipmentId()));
        addCamReq.setDummy(false);
        addCamReq.setIsCadCam(true);
        if (req.getEquipmentId() < 0) {
            addCamReq.setDummy(true);
        }
        // The new CAM id is written back onto the request, because the cloud paths and upload
        // tasks below read it from there.
        String camId = orderCamService.addCam(addCamReq);
        req.setCamOrderId(camId);
        // 获取cam
        OrderCam orderCam = orderCamService.getById(req.getCamOrderId());
        Map<Integer, String> imageMap = new HashMap<>();
        // The second pass covers every file type and produces exactly one upload task and one
        // LocalFileDto per file.
        for (ChairCamUploadFileDto uploadFile : uploadFiles) {
            for (ChairCamBaseFileDto file : uploadFile.getFiles()) {
                if (file.getFileType() == 0) {
                    List<String> modelId = new ArrayList<>();
                    List<String> desginUnitUnitIds = file.getModelInfoList().stream().map(CamModelDto::getDesginUnitUuid).toList();
                    // Each design-unit uuid is turned into its model id through modelIdMap. A uuid
                    // with no matching model adds a null entry.
                    desginUnitUnitIds.forEach(e -> modelId.add(modelIdMap.get(e)));
                    file.setModelId(modelId);
                } else if (file.getFileType() == 2 || file.getFileType() == 3) {
                    // For image-like types 2 and 3, the file name is appended to the directory
                    // path before the copy. This way the callback payload and the local file both
                    // carry the full path.
                    file.setFilePath(file.getFilePath() + "/" + file.getFileName());
                }
                // The copy is taken after the path and model-id changes, so the serialized
                // callback payload includes them.
                CamCallBackDto camCallBackDto = BeanCopierUtil.copy(file, CamCallBackDto.class);
                camCallBackDto.setType(1);
                if (file.getFileType() == 0) {
                    List<Integer> colletIds = file.getModelInfoList().stream().map(CamModelDto::getColletId).collect(Collectors.toList());
                    camCallBackDto.setColletIds(colletIds);
                }
                // The key has the form camId/taskType/uuid/fileName, for example
                // "c1/T/3f.../a.nc".
                String ossPath = cloudPathService.getCloudPath(req.getCamOrderId(), req.getTaskType(), file.getFileName());
                // The task content is the callback DTO as JSON, and handleCallback parses it back
                // to decide by fileType.
                String callbackId = uploadTaskService.saveTask(taskType.getCode(), ossPath,
                        JSON.toJSONString(camCallBackDto), req.getCamOrderId(), null);

                LocalFileDto localFileDto = localFileService.generateUploadFileNoZip(orderCam.getId(), orderCam.getCamName(), ossPath,
                        file.getFilePath(), file.getFilePath(), callbackId, taskType);
                localFileDtos.add(localFileDto);
                // Each collet of a fileType 2 file points to this file's cloud path. If a later
                // type 2 file lists the same collet, it overwrites the entry.
                if (file.getFileType() == 2 && !CollectionUtils.isEmpty(file.getModelInfoList())) {
                    for (CamModelDto camModelDto : file.getModelInfoList()) {
                        imageMap.put(camModelDto.getColletId(), ossPath);
                    }
                }
            }
        }
        // 缓存colletId与图片路径的关系
        if (!imageMap.isEmpty()) {
            imageCache.put(camId,imageMap);
        }
        return localFileDtos;
    }

    /**
     * Appends one specification per model info entry of the file. It resolves the user material
     * specification, then its user material, then the porcelain cube that supplies size, type,
     * height and config. The batch starts empty and only the first entry is filled by handleTask.
     */
    private void getSpecifications(List<AddCamSysEmbryopieceReq> specifications, ChairCamBaseFileDto file) {
        for (CamModelDto camModelDto : file.getModelInfoList()) {
            AddCamSysEmbryopieceReq addCamSysEmbryopieceReq = new AddCamSysEmbryopieceReq();
            addCamSysEmbryopieceReq.setColletId(camModelDto.getColletId());
            addCamSysEmbryopieceReq.setBatch("");
            UserMaterialSpecification userMaterialSpecification = userMaterialSpecificationService.getById(String.valueOf(camModelDto.getSpecificationId()));
            UserMaterial material = userMaterialService.getById(userMaterialSpecification.getUserMaterialId());
            SysEmbryopiece porcelainCube = embryopieceService.getPorcelainCube(material, userMaterialSpecification);
            addCamSysEmbryopieceReq.setSpecification(porcelainCube.getSpecification());
            addCamSysEmbryopieceReq.setType(porcelainCube.getType());
            addCamSysEmbryopieceReq.setProvideCompanyName("up3d");


            addCamSysEmbryopieceReq.setHeight(porcelainCube.getHeight());
            addCamSysEmbryopieceReq.setConfigJson(porcelainCube.getConfigJson());
            addCamSysEmbryopieceReq.setUserMaterialId(material.getId());
            addCamSysEmbryopieceReq.setUserMaterialName(material.getUserMaterialName());
            addCamSysEmbryopieceReq.setSysMaterialName(material.getMaterialName());
            addCamSysEmbryopieceReq.setColorName(camModelDto.getColorName());
            Color color = colorRepository.getByName(camModelDto.getColorName());
            // The default white color scheme JSON is used when no Color matches the name or when
            // the matched color has no RGB value.
            if (color != null) {
                addCamSysEmbryopieceReq.setColorschemeJson(color.getRgb() == null ? "{\"items\":[{\"colorName\":\"none\",\"colorRgb\":\"255, 255, 255\",\"isGradualChange\":false,\"weight\":0}],\"name\":\"W\"}" : color.getRgb());
            } else {
                addCamSysEmbryopieceReq.setColorschemeJson("{\"items\":[{\"colorName\":\"none\",\"colorRgb\":\"255, 255, 255\",\"isGradualChange\":false,\"weight\":0}],\"name\":\"W\"}");
            }


            specifications.add(addCamSysEmbryopieceReq);
        }
    }



    @Override
    public boolean acceptCount(CallbackDto callbackDto) {
        // This handler always returns false here.
        return false;
    }

    /**
     * The branch depends on the fileType stored in the task content. Type 0 saves an NC file
     * record and type 3 sets the CAM's image to the uploaded cloud path. Any other type, including
     * 2, changes nothing here.
     */
    @Override
    public void handleCallback(CallbackDto callbackDto) {
        UploadTask uploadTask = callbackDto.getUploadTask();
        CamCallBackDto camCallBackDto = JSON.parseObject(uploadTask.getTaskContent(), CamCallBackDto.class);
        if (camCallBackDto.getFileType() == 0) {
            // 是加密的ncFile文件
            OrderCam orderCam = orderCamService.getById(uploadTask.getOrderId());
            List<String> images = null;
            // 通过orderCamId 拿到cam 的colletId和图片路径的关系
            Map<Integer, String> imageMap = imageCache.get(uploadTask.getOrderId());
            if (imageMap != null && !CollectionUtils.isEmpty(camCallBackDto.getColletIds())) {
                // The collet ids are resolved to image paths and unmatched ones are dropped. For
                // example, colletIds [1, 2] with imageMap {1: "p.png"} give ["p.png"].
                images = camCallBackDto.getColletIds().stream().map(imageMap::get).filter(Objects::nonNull).collect(Collectors.toList());
            }
            orderCamNcFileService.saveNc(orderCam, uploadTask, camCallBackDto, callbackDto.getFileSize(), images);
        } else if (camCallBackDto.getFileType() == 3) {
            // Only the id, the image and the modified time are set, so updateById touches just
            // those fields.
            OrderCam updateCam = new OrderCam();
            updateCam.setId(uploadTask.getOrderId());
            updateCam.setImage(uploadTask.getCloudPath());
            updateCam.setGmtModified(DateUtil.nowByStamp());
            orderCamService.updateById(updateCam);
        }
    }


}
