/*
 * Manages wave-disc records held in a repository, together with their files in object storage and
 * their local copies. initData creates records by scanning an outer resource folder and zipping
 * each subfolder. It uploads the zip and two preview images, then saves a record through save that
 * holds the resulting cloud paths. The download methods pair each record with a local folder named
 * from its id and modification stamp, and hand the stored object path to the local file service.
 * getWavySheetPath and getAddCamReq combine a record with an order model to produce per-arch file
 * paths or a machining request.
 */
package com.prinono.dentalstation.service.impl;

import com.prinono.dentalstation.entity.dto.LocalFileDto;
import com.prinono.dentalstation.entity.dto.WavySheetDto;
import com.prinono.dentalstation.entity.dto.WavySheetPathDto;
import com.prinono.dentalstation.entity.entity.mongo.Color;
import com.prinono.dentalstation.entity.entity.mongo.OrderModel;
import com.prinono.dentalstation.entity.entity.mongo.UserMaterial;
import com.prinono.dentalstation.entity.entity.mongo.WavySheet;
import com.prinono.dentalstation.entity.enums.DentureCadModelTypeEnum;
import com.prinono.dentalstation.entity.enums.EmbryopieceEnum;
import com.prinono.dentalstation.entity.enums.WavySheetFIleNameEnum;
import com.prinono.dentalstation.entity.request.AddCamReq;
import com.prinono.dentalstation.entity.request.SaveWavySheetReq;
import com.prinono.dentalstation.entity.request.WavySheetDownloadReq;
import com.prinono.dentalstation.entity.response.StrategyMachineShapeMaterialResp;
import com.prinono.dentalstation.entity.response.WavySheetCloudPathRes;
import com.prinono.dentalstation.frame.minio.MinioService;
import com.prinono.dentalstation.frame.model.GlobalException;
import com.prinono.dentalstation.frame.model.StateCode;
import com.prinono.dentalstation.repository.ColorRepository;
import com.prinono.dentalstation.repository.WavySheetRepository;
import com.prinono.dentalstation.service.CloudPathService;
import com.prinono.dentalstation.service.EmbryopieceService;
import com.prinono.dentalstation.service.LocalFileService;
import com.prinono.dentalstation.service.OrderModelService;
import com.prinono.dentalstation.service.StrategyService;
import com.prinono.dentalstation.service.UserMaterialService;
import com.prinono.dentalstation.service.WavySheetService;
import com.prinono.dentalstation.util.BeanCopierUtil;
import com.prinono.dentalstation.util.DateUtil;
import com.prinono.dentalstation.util.FieldSelectorUtils;
import com.prinono.dentalstation.util.FileUtil;
import com.prinono.dentalstation.util.PathCustomizeUtil;
import com.prinono.dentalstation.util.PathUtil;
import com.prinono.dentalstation.util.ResourceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipOutputStream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class WavySheetServiceImpl implements WavySheetService {
    @Autowired
    private WavySheetRepository wavySheetRepository;
    @Autowired
    private MinioService minioService;
    @Autowired
    private CloudPathService cloudPathService;
    @Autowired
    private UserMaterialService userMaterialService;
    @Autowired
    private LocalFileService localFileService;
    @Autowired
    private OrderModelService orderModelService;
    @Autowired
    private StrategyService strategyService;
    @Autowired
    private EmbryopieceService embryopieceService;
    @Autowired
    private ColorRepository colorRepository;

    /**
     * 下载波形盘文件
     */
    @Override
    public List<LocalFileDto> download(WavySheetDownloadReq req) {
        // Every stored record is fetched; an empty repository yields an empty list before any path
        // is resolved.
        List<WavySheet> all = wavySheetRepository.getAll();
        if (all.isEmpty()) {
            return List.of();
        }

        //获取波浪文件路径
        String wavySheetPath = PathUtil.getWavySheetPath(req.getWorkspace());
        //自定义路径
        String orderWorkspace = FieldSelectorUtils.getOrderWorkspace(req.getList());
        // A workspace derived from the request's list takes precedence over the request's own
        // workspace; when it is null the default path is kept.
        if (orderWorkspace != null){
            wavySheetPath = PathCustomizeUtil.getWavySheetPath(orderWorkspace);
        }

        List<LocalFileDto> list = new ArrayList<>();
        // One local download entry is produced per record, in repository order, all under the same
        // base path.
        for (WavySheet wavySheet : all) {
            list.add(getLocalFileDto(wavySheet, wavySheetPath));
        }
        return list;
    }

    /**
     * 下载波形盘文件
     */
    @Override
    public List<LocalFileDto> downloadById(WavySheetDownloadReq req){
        // Unlike download, only the record with the request id is handled, and a missing id gives
        // an empty list rather than an error.
        WavySheet wavySheet = wavySheetRepository.getById(req.getId());
        if (wavySheet == null){
            return List.of();
        }

        //获取波浪文件路径
        String wavySheetPath = PathUtil.getWavySheetPath(req.getWorkspace());
        //自定义路径
        String orderWorkspace = FieldSelectorUtils.getOrderWorkspace(req.getList());
        if (orderWorkspace != null){
            wavySheetPath = PathCustomizeUtil.getWavySheetPath(orderWorkspace);
        }

        List<LocalFileDto> list = new ArrayList<>();
        list.add(getLocalFileDto(wavySheet, wavySheetPath));

        return list;
    }

    /**
     * 获取波浪文件路径
     */
    @Override
    public List<WavySheetPathDto> getWavySheetPath(Integer id, String modelId, String wavySheetPath) {
        // The record is read only to confirm the id exists; its fields do not affect the paths
        // built below.
        WavySheet wavySheet = wavySheetRepository.getById(id);
        if (wavySheet == null) {
            return List.of();
        }
        List<WavySheetPathDto> list = new ArrayList<>();

        // The model type picks the arch: upper-arch models get the three upper files and
        // lower-arch models the three lower ones, while any other type leaves the list empty. Each
        // path is the given base path, a slash and the enum's file name.
        OrderModel orderModel = orderModelService.getById(modelId);
        // 上颌
        if (orderModel.getDentureCadModelType() == DentureCadModelTypeEnum.INTEGRATED_UPPER_ARCH.getCode()) {
            // 上颌空白 STL
            list.add(getWavySheetPathDto(WavySheetFIleNameEnum.UPPER_BLANK_STL, wavySheetPath));

            // 上颌波浪 STL
            list.add(getWavySheetPathDto(WavySheetFIleNameEnum.UPPER_WAVE_STL, wavySheetPath));

            // 上颌波浪 JSON
            list.add(getWavySheetPathDto(WavySheetFIleNameEnum.UPPER_WAVE_JSON, wavySheetPath));
        }
        // 下颌
        if (orderModel.getDentureCadModelType() == DentureCadModelTypeEnum.INTEGRATED_LOWER_ARCH.getCode()) {
            // 下颌空白 STL
            list.add(getWavySheetPathDto(WavySheetFIleNameEnum.LOWER_BLANK_STL, wavySheetPath));

            // 下颌波浪 STL
            list.add(getWavySheetPathDto(WavySheetFIleNameEnum.LOWER_WAVE_STL, wavySheetPath));

            // 下颌波浪 JSON
            list.add(getWavySheetPathDto(WavySheetFIleNameEnum.LOWER_WAVE_JSON, wavySheetPath));
        }

        return list;
    }

    /**
     * 获取波浪机加工数据
     */
    @Override
    public AddCamReq getAddCamReq(Integer id, String modelId) {
        // Checks run in the order record, material, machining strategy, each failing with its own
        // state code, so nothing is built unless all three exist.
        WavySheet wavySheet = wavySheetRepository.getById(id);
        if (wavySheet == null){
            throw GlobalException.except(StateCode.WAVE_MODEL_NOT_EXISTS);
        }

        UserMaterial userMaterial = userMaterialService.getById(wavySheet.getUserMaterialId());
        if (userMaterial == null) {
            throw GlobalException.except(StateCode.WAVE_MATERIAL_NOT_EXISTS);
        }

        // Strategies are looked up for the round-cake blank shape and the material's name, and
        // only the first match is used.
        List<StrategyMachineShapeMaterialResp> list = strategyService.getList(EmbryopieceEnum.ROUND_CAKES.getCode(), userMaterial.getMaterialName(), 0);
        if (list.isEmpty()) {
            throw GlobalException.except(StateCode.WAVE_MACHINE_NOT_EXISTS);
        }
        StrategyMachineShapeMaterialResp strategyMachine = list.getFirst();

        OrderModel orderModel = orderModelService.getById(modelId);

        AddCamReq addCamReq = new AddCamReq();
        addCamReq.setWavySheetId(id);
        addCamReq.setEnlargeScale(userMaterial.getEnlargeScale());
        addCamReq.setMaterialName(userMaterial.getMaterialName());
        addCamReq.setUserMaterialId(userMaterial.getId());
        addCamReq.setUserMaterialName(userMaterial.getUserMaterialName());

        //获取配色方案
        String colorName = orderModel.getColorName();
        // The color scheme is found by the order model's color name and passed to the
        // specification builder along with the record's diameter and height.
        Color color = colorRepository.getByName(colorName);

        //配置规格
        addCamReq.setSpecification(embryopieceService.getAddCamRoundReq(userMaterial,wavySheet.getDiameter(), wavySheet.getHeight(), strategyMachine, color));
        addCamReq.setFileModelIds(List.of(modelId));
        addCamReq.setIsCadCam(false);
        // The CAM name is the current time formatted as year-month-day-hourminutesecond, then a
        // hyphen and the model id, so repeated requests for one model differ only by time.
        addCamReq.setCamName(DateUtil.stampToDate(DateUtil.nowByStamp(), "yyyy-MM-dd-HHmmss") + "-" + modelId);
        addCamReq.setAutoFindDisk(false);
        return addCamReq;
    }

    @Override
    public List<WavySheetDto> getAll() {
        // Records are keyed by id below so each copied DTO can reach its source record;
        // Collectors.toMap throws if two records share an id.
        List<WavySheet> all = wavySheetRepository.getAll();
        if (all.isEmpty()) {
            return List.of();
        }

        // 波浪盘映射
        Map<Integer, WavySheet> wavyIdMap = all.stream().collect(Collectors.toMap(WavySheet::getId, t -> t));

        // 用户材料映射
        Set<String> userMaterialIds = all.stream().map(WavySheet::getUserMaterialId).collect(Collectors.toSet());
        // Material ids are gathered into a set so all materials are fetched in one call and then
        // looked up per record.
        Map<String, UserMaterial> idMap = userMaterialService.getIdMap(userMaterialIds);

        List<WavySheetDto> list = BeanCopierUtil.copyList(all, WavySheetDto.class);
        for (WavySheetDto wavySheetDto : list) {
            // The display name is id, underscore and modification stamp, e.g. id 7 with stamp 1000
            // gives "7_1000", which is the same folder name getLocalFileDto uses for downloads.
            WavySheet wavySheet = wavyIdMap.get(wavySheetDto.getId());
            //名称为 id + 修改时间
            String name = wavySheetDto.getId() + "_" + wavySheet.getGmtModified();
            wavySheetDto.setName(name);
            //波浪盘类型
            wavySheetDto.setWaveType(wavySheet.getWavyType());

            //对应材料的BRAND
            UserMaterial userMaterial = idMap.get(wavySheet.getUserMaterialId());
            // The brand comes from the record's user material, not from the record itself.
            wavySheetDto.setBrand(userMaterial.getBrand());
        }
        return list;
    }

    @Override
    public void initData() {
        // Seeding runs only while the repository has no records; once any record exists it returns
        // at once.
        List<WavySheet> all = wavySheetRepository.getAll();
        if (!all.isEmpty()) {
            return;
        }

        //获取双色材料
        UserMaterial userMaterial = userMaterialService.lambdaQuery()
                .eq(UserMaterial::getMaterialName, "BicolorPMMA")
                .eq(UserMaterial::getIsDelete, false)
                .one();
        // Without a non-deleted user material whose material name is BicolorPMMA, nothing is
        // seeded.
        if (userMaterial == null){
            return ;
        }

        // Seed data is read from an outer resource folder; if that folder is missing or empty,
        // listFiles gives null or an empty array and the method stops.
        String wavySheetsPath = ResourceUtils.getOuterFilePath("WavySheet");
        //获取波浪盘文件夹
        File wavySheets = new File(wavySheetsPath);
        File[] files = wavySheets.listFiles();
        if (ObjectUtils.isEmpty(files)){
            return;
        }
        for (File file : files) {
            // Only subdirectories count: plain files in the top folder are skipped, and so are
            // empty subdirectories.
            if (!file.isFile()) {
                File[] listFiles = file.listFiles();
                if (ObjectUtils.isEmpty(listFiles)) {
                    continue;
                }

                // Each subdirectory becomes one record with a fixed model name, diameter, height
                // and wave type, plus the storage paths that upload fills in.
                SaveWavySheetReq saveWavySheetReq = new SaveWavySheetReq();
                saveWavySheetReq.setModelName("W");
                saveWavySheetReq.setUserMaterialId(userMaterial.getId());
                saveWavySheetReq.setDiameter(new BigDecimal("98"));
                saveWavySheetReq.setHeight(new BigDecimal("35"));
                saveWavySheetReq.setWavyType(0);

                //上传云端
                boolean upload = upload(file, listFiles, saveWavySheetReq, userMaterial.getId());
                // upload returns true only when zipping fails, so a record is saved only after its
                // zip has been uploaded.
                if (!upload){
                    save(saveWavySheetReq);
                }
            }
        }
    }

    @Override
    public Integer save(SaveWavySheetReq req) {
        // Fields are copied from the request. A null id means insert, which sets both timestamps
        // to now and marks the record not deleted. An existing id only refreshes the modification
        // stamp, which also changes the record's download folder name and display name.
        WavySheet wavySheet = BeanCopierUtil.copy(req, WavySheet.class);
        long nowByStamp = DateUtil.nowByStamp();
        if (req.getId() == null){
            wavySheet.setGmtCreate(nowByStamp);
            wavySheet.setGmtModified(nowByStamp);
            wavySheet.setIsDelete(false);
        }else{
            wavySheet.setGmtModified(nowByStamp);
        }

        wavySheetRepository.saveOrUpdate(wavySheet);
        // The id is read from the entity after saveOrUpdate, so for inserts it reflects whatever
        // id the repository set on it.
        return wavySheet.getId();
    }

    /**
     * 获取波浪盘云路径
     */
    @Override
    public WavySheetCloudPathRes getWavySheetCloudPathRes(String userMaterialId) {
        // A null or empty material id is replaced by a fixed default id before the three cloud
        // paths are built from it.
        if (ObjectUtils.isEmpty(userMaterialId)) {
            userMaterialId = "A";
        }
        WavySheetCloudPathRes wavySheetCloudPathRes = new WavySheetCloudPathRes();
        wavySheetCloudPathRes.setWaveSheetCloudPath(cloudPathService.getWavySheetPath(userMaterialId, "waveSheet.zip"));
        wavySheetCloudPathRes.setUpperWavePictureCloudPath(cloudPathService.getWavySheetPath(userMaterialId, WavySheetFIleNameEnum.UPPER_WAVE_PICTURE.fileName));
        wavySheetCloudPathRes.setLowerWavePictureCloudPath(cloudPathService.getWavySheetPath(userMaterialId, WavySheetFIleNameEnum.LOWER_WAVE_PICTURE.fileName));
        return wavySheetCloudPathRes;
    }

    @Override
    public List<WavySheet> getByUserMaterialId(String userMaterialId) {
        return wavySheetRepository.getByUserMaterialId(userMaterialId);
    }

    @Override
    public void deleteByIds(Collection<Integer> ids) {
        // An empty collection returns early without calling the repository.
        if (ids.isEmpty()){
            return;
        }

        wavySheetRepository.deleteByIds(ids);
    }

    /**
     * 上传波浪盘到云端，压缩失败时返回 true
     */
    private boolean upload(File file, File[] listFiles, SaveWavySheetReq saveWavySheetReq, String userMaterialId) {
        //存图片
        for (File listFile : listFiles) {
            //上颌模型缩略图
            if (listFile.getName().equalsIgnoreCase(WavySheetFIleNameEnum.UPPER_WAVE_PICTURE.fileName)) {
                // Preview images are matched by file name ignoring case. Each match is uploaded
                // and its cloud path is stored on the request, while files with other names only
                // end up in the zip.
                String cloudPath = cloudPathService.getWavySheetPath(userMaterialId, WavySheetFIleNameEnum.UPPER_WAVE_PICTURE.fileName);
                String localPath = listFile.getAbsolutePath();
                minioService.upload(new File(localPath), cloudPath, "127.0.0.1");
                saveWavySheetReq.setUpperWavePicturePath(cloudPath);
            }
            //下颌模型缩略图
            if (listFile.getName().equalsIgnoreCase(WavySheetFIleNameEnum.LOWER_WAVE_PICTURE.fileName)) {
                String cloudPath = cloudPathService.getWavySheetPath(userMaterialId, WavySheetFIleNameEnum.LOWER_WAVE_PICTURE.fileName);
                String localPath = listFile.getAbsolutePath();
                minioService.upload(new File(localPath), cloudPath, "127.0.0.1");
                saveWavySheetReq.setLowerWavePicturePath(cloudPath);
            }
        }

        //存压缩包
        String cloudPath = cloudPathService.getWavySheetPath(userMaterialId, "sys.zip");
        // The whole folder is zipped beside itself. A null path means zipping failed, and the
        // method reports that with true before the request's storage path is set.
        String localPath = getWavySheetZipLocalPath(file.getAbsolutePath(), listFiles);
        if (localPath == null){
            return true;
        }

        minioService.upload(new File(localPath), cloudPath, "127.0.0.1");
        // Setting the storage path here is what later lets getLocalFileDto download this record's
        // zip.
        saveWavySheetReq.setMinioPath(cloudPath);

        return false;
    }

    /**
     * 将文件夹压缩包返回本地路径
     */
    private String getWavySheetZipLocalPath(String filePath, File[] files) {
        try {
            // The zip is written next to the folder, e.g. folder /data/WavySheet/a gives
            // /data/WavySheet/a.zip, and each child is stored under its own name.
            String zipPath = filePath + ".zip";

            FileOutputStream fos = new FileOutputStream(zipPath);
            ZipOutputStream zos = new ZipOutputStream(fos);

            for (File file : files) {
                FileUtil.zip(file, zos, file.getName());
            }

            // The zip stream is closed before the file stream so the zip's closing entries are
            // written first.
            zos.close();
            fos.close();
            return zipPath;
        } catch (IOException e) {
            // Any IO failure is logged and turned into null, which upload treats as a failed zip.
            log.error("初始化双色立体盘失败，getWavySheetZipLocalPath: {}", e.getMessage());
            return null;
        }
    }

    @NotNull
    private static WavySheetPathDto getWavySheetPathDto(WavySheetFIleNameEnum wavySheetFIleNameEnum, String wavySheetPath) {
        // The type comes from the enum code, and the path is the base path plus a slash plus the
        // enum's file name, e.g. base "/w" with file name "x.stl" gives "/w/x.stl".
        WavySheetPathDto wavySheetPathDto = new WavySheetPathDto();
        wavySheetPathDto.setType(wavySheetFIleNameEnum.code);
        wavySheetPathDto.setPath(wavySheetPath + "/" + wavySheetFIleNameEnum.fileName);
        return wavySheetPathDto;
    }

    private LocalFileDto getLocalFileDto(WavySheet wavySheet, String wavySheetPath) {
        // The folder name id_stamp (e.g. "7_1000") is appended directly to the base path, and that
        // path plus ".zip" is the local zip target; the record's stored object path is the
        // download source.
        String folderName = wavySheet.getId() + "_" + wavySheet.getGmtModified();
        String path = wavySheetPath + folderName;
        String localPath = path + ".zip";
        LocalFileDto localFileDto = localFileService.wavySheetDownloadFile(wavySheet.getMinioPath(), localPath, path);
        return localFileDto;
    }
}
