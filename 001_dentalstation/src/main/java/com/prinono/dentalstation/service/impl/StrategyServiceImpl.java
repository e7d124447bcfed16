/*
 * Keeps the local copy of CAM strategy data in step with a remote strategy service: machine
 * configs, their jigs, jig-head retention rings, strategy configs, and the file rows that point to
 * stored objects. Remote results from rpcCamStrategyService become download descriptors. PathUtil
 * supplies their local paths and cloudPathService their object paths. Saving a strategy is an
 * ordered chain, and each step reads ids written by the one before: machine, jigs, jig-id rewrite,
 * rings, config, then file rows. Fields named cloudId hold remote ids and fields named id hold
 * local ones, and several maps translate between the two.
 */
package com.prinono.dentalstation.service.impl;

import cn.hutool.core.lang.UUID;
import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSON;
import com.prinono.dentalstation.dao.StrategyCompanyMapper;
import com.prinono.dentalstation.entity.dto.LocalFileDto;
import com.prinono.dentalstation.entity.dto.MaterialClassDto;
import com.prinono.dentalstation.entity.dto.WriteFileDto;
import com.prinono.dentalstation.entity.dto.strategy.CamStrategyDownloadFilesDto;
import com.prinono.dentalstation.entity.dto.strategy.JigHeadDto;
import com.prinono.dentalstation.entity.dto.strategy.MaterialAnRepairDto;
import com.prinono.dentalstation.entity.dto.strategy.MaterialAnRepairRelationDto;
import com.prinono.dentalstation.entity.dto.strategy.ShapeMaterialDto;
import com.prinono.dentalstation.entity.dto.strategy.ShapeMaterialForStartCamDto;
import com.prinono.dentalstation.entity.dto.strategy.StartCamStrategyDto;
import com.prinono.dentalstation.entity.dto.strategy.StartCamStrategyMachineDto;
import com.prinono.dentalstation.entity.dto.strategy.StrategyConfigDto;
import com.prinono.dentalstation.entity.dto.strategy.StrategyConfigJigDto;
import com.prinono.dentalstation.entity.dto.strategy.StrategyDownloadDto;
import com.prinono.dentalstation.entity.dto.strategy.StrategyJigDto;
import com.prinono.dentalstation.entity.dto.strategy.StrategyMachineDownloadDto;
import com.prinono.dentalstation.entity.dto.strategy.StrategyMaterialJigDto;
import com.prinono.dentalstation.entity.dto.strategy.StrategyPavilionFileDto;
import com.prinono.dentalstation.entity.entity.mongo.Blank;
import com.prinono.dentalstation.entity.entity.mongo.Equipment;
import com.prinono.dentalstation.entity.entity.mongo.OrderCam;
import com.prinono.dentalstation.entity.entity.mongo.strategy.JigHeadRetentionRing;
import com.prinono.dentalstation.entity.entity.mongo.strategy.StrategyConfig;
import com.prinono.dentalstation.entity.entity.mongo.strategy.StrategyJig;
import com.prinono.dentalstation.entity.entity.mongo.strategy.StrategyMachineConfig;
import com.prinono.dentalstation.entity.entity.mongo.strategy.StrategyPavilionFile;
import com.prinono.dentalstation.entity.enums.EmbryopieceEnum;
import com.prinono.dentalstation.entity.enums.FileMethodEnum;
import com.prinono.dentalstation.entity.enums.MachineTemplateIdEnum;
import com.prinono.dentalstation.entity.enums.OemInfoEnum;
import com.prinono.dentalstation.entity.enums.StrategyPavilionFileTypeEnum;
import com.prinono.dentalstation.entity.request.AddNewEncryptionStrategyFileReq;
import com.prinono.dentalstation.entity.request.AddStrategyReq;
import com.prinono.dentalstation.entity.request.ExportStrategyReq;
import com.prinono.dentalstation.entity.request.GetMachineInfoReq;
import com.prinono.dentalstation.entity.request.JudgeMachineNameReq;
import com.prinono.dentalstation.entity.request.StartCamDownloadStrategyReq;
import com.prinono.dentalstation.entity.request.StrategyDownloadReq;
import com.prinono.dentalstation.entity.request.StrategyEditorReq;
import com.prinono.dentalstation.entity.request.StrategyListRpcReq;
import com.prinono.dentalstation.entity.request.StrategyLocalDownloadReq;
import com.prinono.dentalstation.entity.request.UpdateStrategyEditorReq;
import com.prinono.dentalstation.entity.request.UpdateStrategyFileMd5Req;
import com.prinono.dentalstation.entity.request.UpdateStrategyReq;
import com.prinono.dentalstation.entity.response.MachineInfoRes;
import com.prinono.dentalstation.entity.response.StrategyDownloadResp;
import com.prinono.dentalstation.entity.response.StrategyEditorResp;
import com.prinono.dentalstation.entity.response.StrategyMachineDownloadResp;
import com.prinono.dentalstation.entity.response.StrategyMachineResp;
import com.prinono.dentalstation.entity.response.StrategyMachineShapeMaterialResp;
import com.prinono.dentalstation.entity.response.StrategyResp;
import com.prinono.dentalstation.frame.config.MinioConfig;
import com.prinono.dentalstation.frame.fileconfig.FileConfig;
import com.prinono.dentalstation.frame.minio.MinioService;
import com.prinono.dentalstation.frame.model.GlobalException;
import com.prinono.dentalstation.frame.model.StateCode;
import com.prinono.dentalstation.repository.BlankRepository;
import com.prinono.dentalstation.repository.EquipmentRepository;
import com.prinono.dentalstation.repository.JigHeadRetentionRingRepository;
import com.prinono.dentalstation.repository.StrategyConfigRepository;
import com.prinono.dentalstation.repository.StrategyJigRepository;
import com.prinono.dentalstation.repository.StrategyMachineConfigRepository;
import com.prinono.dentalstation.repository.StrategyPavilionFileRepository;
import com.prinono.dentalstation.service.CamToolConfigService;
import com.prinono.dentalstation.service.CloudPathService;
import com.prinono.dentalstation.service.MaterialService;
import com.prinono.dentalstation.service.OrderCamService;
import com.prinono.dentalstation.service.StrategyService;
import com.prinono.dentalstation.service.Up3dService;
import com.prinono.dentalstation.service.rpc.RpcCamStrategyService;
import com.prinono.dentalstation.util.BeanCopierUtil;
import com.prinono.dentalstation.util.DateUtil;
import com.prinono.dentalstation.util.FileUtil;
import com.prinono.dentalstation.util.LocalFileUtil;
import com.prinono.dentalstation.util.PathUtil;
import com.prinono.dentalstation.util.ResourceUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * A Spring singleton whose only fields are injected collaborators. The only locking is
 * synchronized on interned name or type strings, which makes callers passing equal strings within
 * one JVM run one at a time.
 */
@Slf4j
@Service
public class StrategyServiceImpl implements StrategyService {

    @Autowired
    private StrategyConfigRepository strategyConfigRepository;

    @Autowired
    private StrategyJigRepository strategyJigRepository;

    @Autowired
    private StrategyMachineConfigRepository strategyMachineConfigRepository;

    @Autowired
    private StrategyPavilionFileRepository strategyPavilionFileRepository;

    @Autowired
    private Up3dService up3dService;

    /**
     * The remote strategy service. Every call here reads getData() from its reply and uses the
     * result directly.
     */
    @Resource
    private RpcCamStrategyService rpcCamStrategyService;

    /**
     * Supplies the bucket name copied into every download and upload descriptor built below.
     */
    @Autowired
    private MinioConfig minioConfig;

    @Autowired
    private CloudPathService cloudPathService;

    /**
     * Supplies the company type that selects which machine list getStrategyMachineInfo asks for.
     */
    @Autowired
    private StrategyCompanyMapper strategyCompanyMapper;

    @Autowired
    private BlankRepository blankRepository;

    @Autowired
    private MinioService minioService;

    @Autowired
    private CamToolConfigService camToolConfigService;

    @Autowired
    private MaterialService materialService;

    @Autowired
    private EquipmentRepository equipmentRepository;

    @Autowired
    private JigHeadRetentionRingRepository jigHeadRetentionRingRepository;

    /**
     * Used by updateStrategy(String) to read a CAM order and repoint it to a replacement machine
     * and jig.
     */
    @Autowired
    private OrderCamService orderCamService;

    /**
     * Runs up3dService.netCheck() before the remote call, as the other remote reads here do, and
     * returns the remote machine list unchanged. checkMachineVersion uses this list to compare
     * versions by machine type.
     */
    @Override
    public List<StrategyMachineResp> getStrategyMachineInfo() {
        up3dService.netCheck();
        return rpcCamStrategyService.getStrategyMachineInfo(
                strategyCompanyMapper.getCompanyType()
        ).getData();
    }

    @Override
    public List<StrategyConfigDto> getStrategyListByMachineId(StrategyListRpcReq req) {
        up3dService.netCheck();
        // Type 2 marks an agent strategy, as getStrategyListRpcReqs assigns it. Without an agent
        // name no remote call is made and an empty list comes back.
        if (req.getStrategyType() == 2 && req.getAgentName() == null) {
            return List.of();
        }
        if (ObjectUtils.isEmpty(req.getMachineIds())) {
            req.setMachineIds(List.of(req.getMachineId()));
        }
        return rpcCamStrategyService.getStrategyListByMachineId(req).getData();
    }

    @Override
    public List<StrategyConfigDto> getStrategyListByDownloadCode(String downloadCode) {
        up3dService.netCheck();
        List<StrategyConfigDto> list = new ArrayList<>();
        StrategyConfigDto data = rpcCamStrategyService.getStrategyListByDownloadCode(downloadCode).getData();
        // ObjectUtils.isEmpty on a plain object is only a null test, so any non-null reply is kept
        // as the single element.
        if (!ObjectUtils.isEmpty(data)) {
            list.add(data);
        }
        return list;
    }

    @Override
    public List<StrategyDownloadResp> getStrategyDownloads(StrategyDownloadReq req) {
        up3dService.netCheck();
        List<StrategyDownloadDto> data = rpcCamStrategyService.getStrategyDownloadsByStrategyId(req.getStrategyId()).getData();
        List<StrategyDownloadResp> list = BeanCopierUtil.copyList(data, StrategyDownloadResp.class);
        for (StrategyDownloadResp strategyDownloadResp : list) {
            // The descriptor id mirrors tablePkValue, the id of the record the file belongs to.
            strategyDownloadResp.setId(strategyDownloadResp.getTablePkValue());
            strategyDownloadResp.setMinioBucket(minioConfig.getBucket());
            // 本地路径
            String localPath = PathUtil.getStrategyCloudLocalPath(req.getWorkspace(), req.getSupplierName(),
                    req.getType()) + getStrategyLocalFileName(req.getType(), req.getStrategyVersion());
            strategyDownloadResp.setLocalPath(localPath);
            // The object path is derived from the request's machine type and from the row's own
            // file name and file type, so rows of different types resolve to different object
            // paths.
            strategyDownloadResp.setMinioPath(
                    cloudPathService.getStrategyMachineCloudPath(req.getType(),
                            strategyDownloadResp.getFileName(), strategyDownloadResp.getType())
            );
        }
        return list;
    }

    @Override
    public List<StrategyDownloadResp> getStrategyDownloadsNew(StrategyDownloadReq req) {
        List<StrategyDownloadResp> list = new ArrayList<>();
        StrategyDownloadResp strategyDownloadResp = new StrategyDownloadResp();
        strategyDownloadResp.setType(StrategyPavilionFileTypeEnum.STRATEGY.getCode());
        strategyDownloadResp.setId(req.getStrategyId());
        strategyDownloadResp.setTablePkValue(req.getStrategyId());
        strategyDownloadResp.setMinioBucket(minioConfig.getBucket());
        // The file name equals the local file name, so the object path below is built from the
        // same zip name, e.g. X1_2.0.zip.
        strategyDownloadResp.setFileName(getStrategyLocalFileName(req.getType(), req.getStrategyVersion()));
        // 本地路径
        String localPath = PathUtil.getStrategyCloudLocalPath(req.getWorkspace(), req.getSupplierName(),
                req.getType()) + getStrategyLocalFileName(req.getType(), req.getStrategyVersion());
        strategyDownloadResp.setLocalPath(localPath);
        strategyDownloadResp.setMinioPath(
                cloudPathService.getStrategyMachineCloudPath(req.getType(),
                        strategyDownloadResp.getFileName(), strategyDownloadResp.getType())
        );
        list.add(strategyDownloadResp);
        return list;
    }

    @Override
    public StrategyMachineDownloadResp getStrategyMachineDownloads(StrategyDownloadReq req) {
        up3dService.netCheck();
        String path = PathUtil.getStrategyCloudLocalPath(req.getWorkspace(), req.getSupplierName(),
                req.getType());
        String jigPath = PathUtil.getStrategyJigCloudLocalPath(req.getWorkspace(), req.getSupplierName(),
                req.getType());
        StrategyMachineDownloadDto data = rpcCamStrategyService.getStrategyDownloadsByMachineId(req.getMachineId()).getData();
        // Remote rows arrive under data.getDownloads(). The machine info comes separately in
        // data.getMachineInfo().
        List<StrategyDownloadResp> list = BeanCopierUtil.copyList(data.getDownloads(), StrategyDownloadResp.class);
        for (StrategyDownloadResp strategyDownloadResp : list) {
            strategyDownloadResp.setId(strategyDownloadResp.getTablePkValue());
            strategyDownloadResp.setMinioBucket(minioConfig.getBucket());
            // 本地路径
            strategyDownloadResp.setLocalPath(path + strategyDownloadResp.getFileName());
            // Types listed in jigCodes go under the jig directory instead.
            if (StrategyPavilionFileTypeEnum.jigCodes().contains(strategyDownloadResp.getType())) {
                strategyDownloadResp.setLocalPath(jigPath + strategyDownloadResp.getFileName());
            }
            // 卡环单独存放
            if (StrategyPavilionFileTypeEnum.RETENTION_RING_STL.getCode() == strategyDownloadResp.getType()) {
                // Each ring file gets its own subdirectory under the jig directory, keyed by the
                // descriptor id, which is the ring's tablePkValue. downloadJigInfo builds ring
                // paths the same way from tablePkValue.
                String ringPath = PathUtil.getStrategyJigRetentionRingLocalPath(jigPath, strategyDownloadResp.getId());
                strategyDownloadResp.setLocalPath(ringPath + strategyDownloadResp.getFileName());
            }
            strategyDownloadResp.setMinioPath(
                    cloudPathService.getStrategyMachineCloudPath(req.getType(),
                            strategyDownloadResp.getFileName(), strategyDownloadResp.getType())
            );
        }
        // The write request uses the TRUNCATE method code and targets <type>.json in the machine
        // directory, e.g. X1.json. That name has no version in it.
        WriteFileDto writeFileDto = new WriteFileDto();
        writeFileDto.setData(data.getMachineInfo());
        writeFileDto.setMethod(FileMethodEnum.TRUNCATE.code);
        writeFileDto.setFilePath(path + getMachineInfoCloudFileName(req.getType()));
        StrategyDownloadResp strategyDownloadNew = null;
        // For a machine-typed row, a copy is turned into a MACHINE_INFO descriptor. Its local path
        // is the file named above, its ossPath is cleared, and its object path uses the
        // versionless JSON name. If several rows qualify, each overwrites the previous copy, so
        // only the last one survives.
        for (StrategyDownloadResp strategyDownloadResp : list) {
            if (StrategyPavilionFileTypeEnum.machineCodes().contains(strategyDownloadResp.getType())) {
                strategyDownloadNew = BeanCopierUtil.copy(strategyDownloadResp, StrategyDownloadResp.class);
                strategyDownloadNew.setLocalPath(writeFileDto.getFilePath());
                strategyDownloadNew.setOssPath(null);
                String fileName = getMachineInfoCloudFileName(req.getType());
                strategyDownloadNew.setFileName(fileName);
                strategyDownloadNew.setType(StrategyPavilionFileTypeEnum.MACHINE_INFO.getCode());
                strategyDownloadNew.setMinioPath(
                        cloudPathService.getStrategyMachineCloudPath(req.getType(),
                                fileName, StrategyPavilionFileTypeEnum.MACHINE_INFO.getCode())
                );
            }
        }
        // Appending inside the for-each would make the list iterator throw
        // ConcurrentModificationException, so the single copy is added after the loop.
        if (!ObjectUtils.isEmpty(strategyDownloadNew)) {
            list.add(strategyDownloadNew);
        }
        StrategyMachineDownloadResp strategyMachineDownloadResp = new StrategyMachineDownloadResp();
        strategyMachineDownloadResp.setStrategyDownloads(list);
        strategyMachineDownloadResp.setWriteFileDto(writeFileDto);
        return strategyMachineDownloadResp;
    }

    @Override
    public void addStrategy(AddStrategyReq req) {
        synchronized (req.getStrategyMachineConfig().getName().intern()) {
            StrategyMachineConfig byName = strategyMachineConfigRepository.getByName(req.getStrategyMachineConfig().getName());
            if (!ObjectUtils.isEmpty(byName)) {
                throw GlobalException.except(StateCode.STRATEGY_MACHINE_NAME_EXISTS);
            }
        }
        // The machine must be saved first, because every later step keys its rows on
        // strategyMachine.getId().
        StrategyMachineConfig strategyMachine = addStrategyMachineConfig(req);
        addJigs(req.getStrategyJigs(), strategyMachine.getId(), req.getStrategyConfig().getJigs());
        // addJigs stored the jigs with their cloud ids. This step rewrites the machine's jigIds to
        // the matching local ids before saveRings reads the jigs back.
        updateJigIds(strategyMachine);
        // saveRings may rewrite ring file ids in the request or drop ring files from it, so it
        // must run before addFiles reads the request's file list.
        saveRings(req, strategyMachine);
        StrategyConfig strategyConfig = addStrategyConfig(req.getStrategyConfig(), strategyMachine.getId());
        // Files go last so that addFiles can link jig files through the stored jigs, ring files
        // through the local ring ids, and strategy files through the new config id.
        addFiles(req.getStrategyPavilionFiles(), strategyMachine.getId(), strategyConfig.getId());
    }

    /**
     * Creates one ring row per cloud ring id on each jig head. It then points the jig heads, and
     * the request's ring files, at the newly generated local ids.
     */
    private void saveRings(AddStrategyReq req, StrategyMachineConfig strategyMachine) {
        List<JigHeadRetentionRing> jigHeadRetentionRinglist = new ArrayList<>();
        // Reads back the jigs stored by addJigs so each ring row can carry a local jig id.
        List<StrategyJig> jigs = strategyJigRepository.getByMachineId(strategyMachine.getId());
        for (StrategyJig jig : jigs) {
            for (JigHeadDto jigHeadDto : jig.getJigHeadList()) {
                // Heads without ring ids contribute no rows.
                if (ObjectUtils.isEmpty(jigHeadDto.getJigHeadRetentionRingIds())) {
                    continue;
                }
                for (Integer jigHeadRetentionRingId : jigHeadDto.getJigHeadRetentionRingIds()) {
                    JigHeadRetentionRing jigHeadRetentionRing = new JigHeadRetentionRing();
                    jigHeadRetentionRing.setMachineId(strategyMachine.getId());
                    jigHeadRetentionRing.setJigId(jig.getId());
                    jigHeadRetentionRing.setSort(jigHeadDto.getSort());
                    jigHeadRetentionRing.setCloudId(jigHeadRetentionRingId);
                    jigHeadRetentionRinglist.add(jigHeadRetentionRing);
                }
            }
        }
        // No ring rows means ring STL files have nothing to link to. They are filtered out of the
        // request before addFiles sees it, and the method ends without touching the jigs.
        if (jigHeadRetentionRinglist.isEmpty()) {
            List<StrategyPavilionFileDto> strategyPavilionFiles = new ArrayList<>();
            for (StrategyPavilionFileDto strategyPavilionFile : req.getStrategyPavilionFiles()) {
                if (strategyPavilionFile.getType() == StrategyPavilionFileTypeEnum.RETENTION_RING_STL.getCode()) {
                    continue;
                }
                strategyPavilionFiles.add(strategyPavilionFile);
            }
            req.setStrategyPavilionFiles(strategyPavilionFiles);
            return;
        }
        // The rows are saved in a batch, then read back by machine id to obtain their generated
        // ids.
        jigHeadRetentionRingRepository.saveBatch(jigHeadRetentionRinglist);
        List<JigHeadRetentionRing> jigHeadRetentionRings = jigHeadRetentionRingRepository.getByMachineId(strategyMachine.getId());
        // The key joins local jig id and head sort: jig 7 with head sort 2 gives 7-2. Each head
        // therefore finds exactly the rings just created for it.
        Map<String, List<JigHeadRetentionRing>> ringMap = jigHeadRetentionRings.stream().collect(Collectors.groupingBy(e -> e.getJigId() + "-" + e.getSort()));
        for (StrategyJig jig : jigs) {
            for (JigHeadDto jigHeadDto : jig.getJigHeadList()) {
                if (ObjectUtils.isEmpty(jigHeadDto.getJigHeadRetentionRingIds())) {
                    continue;
                }
                List<JigHeadRetentionRing> list = ringMap.get(jig.getId() + "-" + jigHeadDto.getSort());
                // 更新传过来的id，传过来的id是云端拿过来的id
                Map<Integer, Integer> idMap = list.stream().collect(Collectors.toMap(JigHeadRetentionRing::getCloudId, JigHeadRetentionRing::getId));
                // Ring files arrive carrying the cloud ring id and leave carrying the local one,
                // which addFiles stores as tablePkValue. Files whose id is not in this head's map
                // keep their value.
                for (StrategyPavilionFileDto strategyPavilionFile : req.getStrategyPavilionFiles()) {
                    if (strategyPavilionFile.getType() == StrategyPavilionFileTypeEnum.RETENTION_RING_STL.getCode() && idMap.get(strategyPavilionFile.getId()) != null) {
                        strategyPavilionFile.setId(idMap.get(strategyPavilionFile.getId()));
                    }
                }
                List<Integer> ids = list.stream().map(JigHeadRetentionRing::getId).collect(Collectors.toList());
                // The head now lists local ring ids, the form that setRing, downloadJigInfo and
                // getStartCamStrategyDto look up.
                jigHeadDto.setJigHeadRetentionRingIds(ids);
            }
            // Written back for every jig of the machine, including jigs whose heads had no rings.
            strategyJigRepository.updateById(jig);
        }
    }

    @Override
    public List<StrategyResp> getList() {
        List<StrategyMachineConfig> list = strategyMachineConfigRepository.getList();
        Set<Integer> machineIds = list.stream().map(StrategyMachineConfig::getId).collect(Collectors.toSet());
        // Jigs come from each machine's jigIds, which hold local ids after updateJigIds.
        List<StrategyJig> strategyJigs = getStrategyJigsByMachines(list);
        Map<Integer, List<StrategyJig>> jigMap = strategyJigs.stream().collect(Collectors.groupingBy(StrategyJig::getMachineConfigId));
        List<StrategyPavilionFile> files = strategyPavilionFileRepository.getList(StrategyPavilionFileTypeEnum.MACHINE_PIC, machineIds);
        // One picture per machine is expected. Two picture rows for one machine would make
        // Collectors.toMap throw IllegalStateException.
        Map<Integer, String> imageMap = files.stream().collect(Collectors.toMap(StrategyPavilionFile::getTablePkValue, StrategyPavilionFile::getMinioPath));
        // 策略配置
        List<StrategyConfig> strategyConfigList = strategyConfigRepository.getByMachineIds(machineIds);
        // Keyed by local machine id. setIsUpdateStrategyConfigNew reads this map to compare local
        // and remote config ids.
        Map<Integer, StrategyConfig> strategyConfigMap = strategyConfigList.stream().
                collect(Collectors.toMap(StrategyConfig::getMachineConfigId, t -> t));
        List<StrategyResp> strategyList = BeanCopierUtil.copyList(list, StrategyResp.class);
        for (StrategyResp strategyResp : strategyList) {
            // Machines with no stored jigs keep null jig lists, and machines with no picture keep
            // a null image.
            List<StrategyJig> strategyJigList = jigMap.get(strategyResp.getId());
            if (strategyJigList != null) {
                strategyResp.setJigNames(strategyJigList.stream().map(StrategyJig::getName).toList());
                strategyResp.setJigCloudIds(strategyJigList.stream().map(StrategyJig::getCloudId).toList());
            }
            if (imageMap.get(strategyResp.getId()) != null) {
                strategyResp.setImage(imageMap.get(strategyResp.getId()));
            }
        }
        // 设置策略的更新标志
        setIsUpdateStrategyConfigNew(strategyList, strategyConfigMap);
        return strategyList;
    }

    @Override
    public StrategyResp detailByMachineId(Integer machineId) {
        StrategyMachineConfig strategyMachineConfig = strategyMachineConfigRepository.getById(machineId);
        // jigIds are local ids, so getByIds finds the stored jigs directly.
        List<StrategyJig> strategyJigs = strategyJigRepository.getByIds(strategyMachineConfig.getJigIds());
        StrategyPavilionFile file = strategyPavilionFileRepository.getByTablePkValue(StrategyPavilionFileTypeEnum.MACHINE_PIC, machineId);
        StrategyConfig strategyConfig = strategyConfigRepository.getByMachineId(machineId);
        List<StrategyResp.JigPicAndName> jigs = new ArrayList<>();
        List<Integer> jigIds = strategyJigs.stream().map(StrategyJig::getId).toList();
        List<StrategyPavilionFile> jigPicFiles = strategyPavilionFileRepository.getList(StrategyPavilionFileTypeEnum.JIG_PIC, jigIds);
        // Grouped because a jig can have several picture rows; only the first one is shown.
        Map<Integer, List<StrategyPavilionFile>> jigFileMap = jigPicFiles.stream().collect(Collectors.groupingBy(StrategyPavilionFile::getTablePkValue));
        for (StrategyJig strategyJig : strategyJigs) {
            StrategyResp.JigPicAndName jig = new StrategyResp.JigPicAndName();
            jig.setJigName(strategyJig.getName());
            jig.setMachineJigConfigDtos(strategyJig.getMachineJigConfigDtos());
            jig.setJigPic(jigFileMap.get(strategyJig.getId()).getFirst().getMinioPath());
            jigs.add(jig);
        }
        StrategyResp strategyResp = BeanCopierUtil.copy(strategyMachineConfig, StrategyResp.class);
        strategyResp.setImage(file.getMinioPath());
        // Jig names and cloud ids follow the order returned by getByIds, so the two lists line up
        // index by index.
        strategyResp.setJigNames(strategyJigs.stream().map(StrategyJig::getName).toList());
        strategyResp.setJigCloudIds(strategyJigs.stream().map(StrategyJig::getCloudId).toList());
        strategyResp.setStrategyConfig(strategyConfig);
        strategyResp.setJigs(jigs);
        return strategyResp;
    }


    @Override
    public void updateStrategy(UpdateStrategyReq req) {
        // 设备名判重
        synchronized (req.getUpdateStrategyMachineConfig().getName().intern()) {
            StrategyMachineConfig byName =
                    strategyMachineConfigRepository
                            .getByNameAndNoId(req.getUpdateStrategyMachineConfig().getId(), req.getUpdateStrategyMachineConfig().getName());
            if (!ObjectUtils.isEmpty(byName)) {
                throw GlobalException.except(StateCode.STRATEGY_MACHINE_NAME_EXISTS);
            }
        }
        // Copying the request overwrites the machine row with the sent fields, including jigIds.
        // updateJigIds rewrites those to local ids two steps later.
        StrategyMachineConfig strategyMachineConfig = BeanCopierUtil.copy(req.getUpdateStrategyMachineConfig(), StrategyMachineConfig.class);
        strategyMachineConfigRepository.updateById(strategyMachineConfig);
        // 正常更新
        addCloudJigs(strategyMachineConfig.getId(), req.getStrategyJigs(), req.getJigs());
        // addCloudJigs, just above, has stored the new jigs and their rings. updateJigIds then
        // maps the machine's jigIds from cloud ids to local ids so the new jigs are included.
        updateJigIds(strategyMachineConfig);
        List<StrategyPavilionFileDto> strategyPavilionFiles = req.getStrategyPavilionFiles();
        // Only file types present in the request trigger deletion. A MACHINE_PIC file clears the
        // old picture rows, and a MACHINE_INFO file clears the old info rows.
        if (!ObjectUtils.isEmpty(strategyPavilionFiles)) {
            Map<Integer, List<StrategyPavilionFileDto>> collect = strategyPavilionFiles.stream().collect(Collectors.groupingBy(StrategyPavilionFileDto::getType));
            if (collect.get(StrategyPavilionFileTypeEnum.MACHINE_PIC.getCode()) != null) {
                strategyPavilionFileRepository.deleteByMachineId(strategyMachineConfig.getId(), StrategyPavilionFileTypeEnum.MACHINE_PIC);
            }
            if (collect.get(StrategyPavilionFileTypeEnum.MACHINE_INFO.getCode()) != null) {
                strategyPavilionFileRepository.deleteByMachineId(strategyMachineConfig.getId(), StrategyPavilionFileTypeEnum.MACHINE_INFO);
            }
        }
        // Everything from here runs only when a new strategy config is sent with the request.
        if (req.getStrategyConfig() != null) {
            // 删除该设备下的策略配置
            Properties config = FileConfig.getConfig();
            // On the DH OEM version, the old zip object is also removed from storage before its
            // config goes. Other versions skip this removal.
            String version = config.getProperty(OemInfoEnum.OEM_VERSION.msg);
            if (version.equalsIgnoreCase(OemInfoEnum.DH.msg)) {
                StrategyConfig strategyConfigDelete = strategyConfigRepository.getByMachineId(strategyMachineConfig.getId());
                StrategyPavilionFile strategyConfigZip = strategyPavilionFileRepository.getByTablePkValue(StrategyPavilionFileTypeEnum.STRATEGY, strategyConfigDelete.getId());
                // removeAsyncSneakyThrow takes a list of object paths; here the list holds only
                // the old zip.
                minioService.removeAsyncSneakyThrow(List.of(strategyConfigZip.getMinioPath()));
            }
            // The old config rows are deleted before the new one is saved under the same machine
            // id.
            strategyConfigRepository.deleteByMachineId(strategyMachineConfig.getId());
            StrategyConfig strategyConfig = addStrategyConfig(req.getStrategyConfig(), strategyMachineConfig.getId());
            List<StrategyPavilionFileDto> strategyPavilionFileList = new ArrayList<>();
            // Ring STL files are left out here. addCloudJigs has already stored the ring files for
            // the jigs it added.
            for (StrategyPavilionFileDto strategyPavilionFile : req.getStrategyPavilionFiles()) {
                if (strategyPavilionFile.getType() == StrategyPavilionFileTypeEnum.RETENTION_RING_STL.getCode()) {
                    continue;
                }
                strategyPavilionFileList.add(strategyPavilionFile);
            }
            addFiles(
                    strategyPavilionFileList,
                    strategyMachineConfig.getId(),
                    strategyConfig.getId()
            );
            // 更新策略关系
            updateJigRelation(req, strategyMachineConfig);
        }
    }

    @Override
    public Boolean judgeMachineName(JudgeMachineNameReq req) {
        if (req.getId() == null) {
            // 新增
            StrategyMachineConfig byName = strategyMachineConfigRepository.getByName(req.getName());
            return ObjectUtils.isEmpty(byName);
        }
        // 编辑
        StrategyMachineConfig byNameAndNoId = strategyMachineConfigRepository.getByNameAndNoId(req.getId(), req.getName());
        return ObjectUtils.isEmpty(byNameAndNoId);
    }


    @Override
    public void deleteByMachineId(Integer machineId) {
        strategyMachineConfigRepository.deleteByMachineId(machineId);
    }

    @Override
    public List<StrategyMachineResp> getStrategyMachineList() {
        List<StrategyMachineConfig> list = strategyMachineConfigRepository.getList();
        if (list.isEmpty()) {
            return List.of();
        }
        Set<Integer> machineIds = list.stream().map(StrategyMachineConfig::getId).collect(Collectors.toSet());
        List<StrategyPavilionFile> files = strategyPavilionFileRepository.getList(StrategyPavilionFileTypeEnum.MACHINE_PIC, machineIds);
        Map<Integer, String> imageMap = files.stream().collect(Collectors.toMap(StrategyPavilionFile::getTablePkValue, StrategyPavilionFile::getMinioPath));
        // key:machineId
        List<StrategyJig> strategyJigs = getStrategyJigsByMachines(list);
        // Grouped by local machine id, the same key the copied responses carry.
        Map<Integer, List<StrategyJig>> jidMap = strategyJigs.stream().collect(Collectors.groupingBy(StrategyJig::getMachineConfigId));
        List<StrategyMachineResp> strategyMachines = BeanCopierUtil.copyList(list, StrategyMachineResp.class);
        for (StrategyMachineResp strategyMachine : strategyMachines) {
            strategyMachine.setJigs(BeanCopierUtil.copyList(jidMap.get(strategyMachine.getId()), StrategyJigDto.class));
            strategyMachine.setImg(imageMap.get(strategyMachine.getId()));
        }
        return strategyMachines;
    }

    @Override
    public List<StrategyMachineResp> getStrategyMachineList(int embTypeCode) {
        List<StrategyMachineResp> strategyMachineNewList = new ArrayList<>();
        List<StrategyMachineResp> strategyMachineList = getStrategyMachineList();
        for (StrategyMachineResp strategyMachineResp : strategyMachineList) {
            if (judgeEmbType(strategyMachineResp, embTypeCode)) {
                strategyMachineNewList.add(strategyMachineResp);
            }
        }
        return strategyMachineNewList;
    }

    @Override
    public List<StrategyMachineShapeMaterialResp> getList(Integer embTypeCode, String materialName,
                                                          Integer type) {
        List<MaterialClassDto> usableMaterialClassList = materialService.getUsableMaterialClassList();
        // The icon lookup key is material=shapeType, e.g. Wax=1. getJig and getMaterialJigs build
        // the same key.
        Map<String, List<MaterialClassDto>> materialIconMap = usableMaterialClassList.stream().collect(Collectors.groupingBy(t -> t.getMaterial() + "=" + t.getShapeType()));
        List<StrategyMachineConfig> list = strategyMachineConfigRepository.getList();
        Set<Integer> machineIds = list.stream().map(StrategyMachineConfig::getId).collect(Collectors.toSet());
        List<StrategyJig> strategyJigs = getStrategyJigsByMachines(list);
        Map<Integer, List<StrategyJig>> jigMap = strategyJigs.stream().collect(Collectors.groupingBy(StrategyJig::getMachineConfigId));
        List<StrategyPavilionFile> files = strategyPavilionFileRepository.getList(StrategyPavilionFileTypeEnum.MACHINE_PIC, machineIds);
        Map<Integer, String> imageMap = files.stream().collect(Collectors.toMap(StrategyPavilionFile::getTablePkValue, StrategyPavilionFile::getMinioPath));
        List<StrategyMachineShapeMaterialResp> strategyList = new ArrayList<>();
        for (StrategyMachineConfig strategyMachineConfig : list) {
            List<StrategyJig> strategyJigList = jigMap.get(strategyMachineConfig.getId());
            // A machine whose jigIds match no stored jig has no entry here and is skipped.
            if (strategyJigList == null) {
                continue;
            }
            List<StrategyMachineShapeMaterialResp.Jigs> jigs = judgeMachineShapeAndMaterial(strategyJigList, embTypeCode, materialName, materialIconMap, type);
            if (jigs.isEmpty()) {
                continue;
            }
            StrategyMachineShapeMaterialResp strategyResp = BeanCopierUtil.copy(strategyMachineConfig, StrategyMachineShapeMaterialResp.class);
            strategyResp.setJigs(jigs);
            strategyResp.setImage(imageMap.get(strategyResp.getId()));
            strategyList.add(strategyResp);
        }
        return strategyList;
    }

    @Override
    public List<LocalFileDto> camStrategyDownloadFiles(StartCamDownloadStrategyReq req) {
        updateStrategy(req.getCamId());
        CamStrategyDownloadFilesDto camStrategyDownloadFiles = getCamStrategyDownloadFiles(req, 1);
        // An empty list results when the CAM id has no blank, or the blank's machine is missing.
        if (camStrategyDownloadFiles == null) {
            return List.of();
        }
        return camStrategyAllDownloadFiles(req.getWorkspace(), camStrategyDownloadFiles);
    }

    @Override
    public List<LocalFileDto> strategyDownloadByMachineId(StrategyLocalDownloadReq req) {
        // 获取机头
        StrategyMachineConfig strategyMachineConfig = strategyMachineConfigRepository.getById(req.getMachineId());
        if (ObjectUtils.isEmpty(strategyMachineConfig)) {
            return null;
        }
        List<LocalFileDto> localFiles = new ArrayList<>();
        StrategyConfig strategyConfig = strategyConfigRepository.getByMachineId(strategyMachineConfig.getId());
        String path = PathUtil.getStrategyLocalPath(req.getWorkspace(),
                strategyMachineConfig.getSupplierName(),
                strategyMachineConfig.getType(),
                strategyMachineConfig.getId());
        // 策略
        StrategyPavilionFile strategyConfigZip =
                strategyPavilionFileRepository.getByTablePkValue(StrategyPavilionFileTypeEnum.STRATEGY, strategyConfig.getId());
        LocalFileDto strategyConfigLocalFile = getLocalFileDto(strategyConfigZip,
                path + getStrategyLocalFileName(strategyMachineConfig.getType(), strategyConfig.getVersion()));
        // The unzip target is the zip path without .zip, so .../X1_2.0.zip unpacks into
        // .../X1_2.0.
        strategyConfigLocalFile.setZipTarget(strategyConfigLocalFile.getLocalPath().replace(".zip", ""));
        strategyConfigLocalFile.setNeedZip(LocalFileUtil.NEED_UNZIP);
        localFiles.add(strategyConfigLocalFile);
        return localFiles;
    }

    @Override
    public List<LocalFileDto> exportStrategy(ExportStrategyReq req) {
        // 获取机头
        StrategyMachineConfig strategyMachineConfig = strategyMachineConfigRepository.getById(req.getMachineId());
        if (ObjectUtils.isEmpty(strategyMachineConfig)) {
            return null;
        }
        List<LocalFileDto> localFiles = new ArrayList<>();
        StrategyConfig strategyConfig = strategyConfigRepository.getByMachineId(strategyMachineConfig.getId());
        // 策略
        StrategyPavilionFile strategyConfigZip =
                strategyPavilionFileRepository.getByTablePkValue(StrategyPavilionFileTypeEnum.STRATEGY, strategyConfig.getId());
        // req.getPath() is used as a plain prefix, so it needs a trailing separator: /tmp/out plus
        // X1_2.0.zip gives /tmp/outX1_2.0.zip.
        LocalFileDto strategyConfigLocalFile = getLocalFileDto(strategyConfigZip,
                req.getPath() + getStrategyLocalFileName(strategyMachineConfig.getType(), strategyConfig.getVersion()));
        localFiles.add(strategyConfigLocalFile);
        return localFiles;
    }

    @Override
    public List<LocalFileDto> importStrategyUpload(ExportStrategyReq req) {
        // 获取机头
        StrategyMachineConfig strategyMachineConfig = strategyMachineConfigRepository.getById(req.getMachineId());
        if (ObjectUtils.isEmpty(strategyMachineConfig)) {
            return null;
        }
        List<LocalFileDto> localFiles = new ArrayList<>();
        // Type, name and file code are the same for every import of one machine type, so repeated
        // imports pass identical arguments to getImportStrategyMachineCloudPath.
        String fileName = "importStrategy.zip";
        String minioPath = cloudPathService.getImportStrategyMachineCloudPath(strategyMachineConfig.getType(),
                fileName,
                StrategyPavilionFileTypeEnum.STRATEGY.getCode());
        LocalFileDto localFile = new LocalFileDto();
        localFile.setOssPath(minioPath);
        // The local path is the caller's file, which the client uploads to minioPath.
        localFile.setLocalPath(req.getPath());
        localFile.setTransType("upload");
        localFile.setMaxTry(LocalFileUtil.MAX_TRY);
        localFile.setDisplay(LocalFileUtil.DISPLAY_NO);
        localFile.setNeedZip(LocalFileUtil.NEED_ZIP_NO);
        localFile.setBucket(minioConfig.getBucket());
        localFiles.add(localFile);
        return localFiles;
    }

    @Override
    public void saveImportStrategy(ExportStrategyReq req) {
        // 获取机头
        StrategyMachineConfig strategyMachineConfig = strategyMachineConfigRepository.getById(req.getMachineId());
        if (ObjectUtils.isEmpty(strategyMachineConfig)) {
            return;
        }
        StrategyConfig strategyConfig = strategyConfigRepository.getByMachineId(strategyMachineConfig.getId());
        // The config row is updated before its zip row is replaced, and the zip row is still found
        // through the same config id.
        updateStrategyInfo(req, strategyConfig);
        StrategyPavilionFile strategyConfigZip =
                strategyPavilionFileRepository.getByTablePkValue(StrategyPavilionFileTypeEnum.STRATEGY, strategyConfig.getId());
        // The old row is deleted and its object removed before the entity is reused. Its id is
        // cleared before save, the same pattern updateStrategyEditor and updateMachineInfo use for
        // replacement rows.
        strategyPavilionFileRepository.deleteById(strategyConfigZip.getId());
        minioService.removeAsyncSneakyThrow(List.of(strategyConfigZip.getMinioPath()));
        strategyConfigZip.setId(null);
        strategyConfigZip.setIsImport(true);
        strategyConfigZip.setMinioPath(req.getPath());
        strategyConfigZip.setMd5(req.getMd5());
        strategyConfigZip.setGmtCreate(DateUtil.nowByStamp());
        strategyPavilionFileRepository.save(strategyConfigZip);
    }

    @Override
    public CamStrategyDownloadFilesDto getCamStrategyDownloadFiles(StartCamDownloadStrategyReq req, Integer type) {
        Blank blank = blankRepository.getByCamId(req.getCamId());
        if (ObjectUtils.isEmpty(blank)) {
            return null;
        }
        // The blank links the CAM order to a machine and a jig by their local ids.
        StrategyMachineConfig strategyMachineConfig = strategyMachineConfigRepository.getById(blank.getStrategyMachineId());
        if (ObjectUtils.isEmpty(strategyMachineConfig)) {
            return null;
        }
        List<LocalFileDto> localFiles = new ArrayList<>();
        StrategyConfig strategyConfig = strategyConfigRepository.getByMachineId(strategyMachineConfig.getId());
        String path = PathUtil.getStrategyLocalPath(req.getWorkspace(),
                strategyMachineConfig.getSupplierName(),
                strategyMachineConfig.getType(),
                strategyMachineConfig.getId());
        // 机头图
        StrategyPavilionFile machinePic = strategyPavilionFileRepository.getByTablePkValue(StrategyPavilionFileTypeEnum.MACHINE_PIC, strategyMachineConfig.getId());
        // getLocalFileDto returns null for a missing row. Such nulls stay in this list until
        // camStrategyAllDownloadFiles removes them.
        localFiles.add(getLocalFileDto(machinePic, path + machinePic.getFileName()));
        // 机器配置
        StrategyPavilionFile machineInfo = strategyPavilionFileRepository.getByTablePkValue(StrategyPavilionFileTypeEnum.MACHINE_INFO, strategyMachineConfig.getId());
        // The local machine info name carries the version, e.g. X1-3.json, while the stored object
        // is the versionless <type>.json.
        String machineJsonName = strategyMachineConfig.getType() + "-" + strategyMachineConfig.getVersion() + ".json";
        localFiles.add(getLocalFileDto(machineInfo, path + machineJsonName));
        // 策略
        StrategyPavilionFile strategyConfigZip =
                strategyPavilionFileRepository.getByTablePkValue(StrategyPavilionFileTypeEnum.STRATEGY, strategyConfig.getId());
        LocalFileDto strategyConfigLocalFile = getLocalFileDto(strategyConfigZip,
                path + getStrategyLocalFileName(strategyMachineConfig.getType(), strategyConfig.getVersion()));
        localFiles.add(strategyConfigLocalFile);
        // Jig files share one directory per machine, separate from the machine's own files.
        String jigPath = PathUtil.getStrategyJigLocalPath(req.getWorkspace(),
                strategyMachineConfig.getSupplierName(),
                strategyMachineConfig.getType(),
                strategyMachineConfig.getId());
        // Only type 1 adds the files of every jig on the machine. Other values list just the
        // blank's own jig.
        if (type == 1) {
            // 所有夹具的文件和卡环
            downloadJigInfo(strategyMachineConfig, localFiles, jigPath);
        }
        // 夹具
        StrategyPavilionFile jigPic = strategyPavilionFileRepository.getByTablePkValue(StrategyPavilionFileTypeEnum.JIG_PIC, blank.getJigId());
        localFiles.add(getLocalFileDto(jigPic, jigPath + jigPic.getFileName()));
        StrategyPavilionFile jigStl = strategyPavilionFileRepository.getByTablePkValue(StrategyPavilionFileTypeEnum.JIG_STL, blank.getJigId());
        localFiles.add(getLocalFileDto(jigStl, jigPath + jigStl.getFileName()));
        StrategyJig strategyJig = strategyJigRepository.getById(blank.getJigId());
        // The template id is set only when the enum has an entry for this machine type and jig
        // name; otherwise it stays unset.
        MachineTemplateIdEnum machineTemplateIdEnum = MachineTemplateIdEnum.getByTypeAndJigName(strategyMachineConfig.getType(), strategyJig.getName());
        CamStrategyDownloadFilesDto camStrategyDownloadFilesDto = new CamStrategyDownloadFilesDto();
        camStrategyDownloadFilesDto.setPath(path);
        camStrategyDownloadFilesDto.setLocalFiles(localFiles);
        camStrategyDownloadFilesDto.setStrategyConfigLocalFile(strategyConfigLocalFile);
        camStrategyDownloadFilesDto.setStrategyMachineId(blank.getStrategyMachineId());
        camStrategyDownloadFilesDto.setMachineType(strategyMachineConfig.getType());
        camStrategyDownloadFilesDto.setModeCode(strategyMachineConfig.getModeCode());
        camStrategyDownloadFilesDto.setJigName(strategyJig.getName());
        // The strategy jig name is taken from the jig's first machine jig config.
        camStrategyDownloadFilesDto.setStrategyJigName(strategyJig.getMachineJigConfigDtos().getFirst().getName());
        camStrategyDownloadFilesDto.setJigCloudId(strategyJig.getCloudId());
        if (machineTemplateIdEnum != null) {
            camStrategyDownloadFilesDto.setMachineTemplateId(machineTemplateIdEnum.code);
        }
        return camStrategyDownloadFilesDto;
    }

    private void downloadJigInfo(StrategyMachineConfig strategyMachineConfig, List<LocalFileDto> localFiles, String jigPath) {
        // 所有夹具的文件和卡环
        List<StrategyJig> strategyJigs = strategyJigRepository.getListByMachineConfigIds(List.of(strategyMachineConfig.getId()));
        for (StrategyJig strategyJig : strategyJigs) {
            StrategyPavilionFile jigPic = strategyPavilionFileRepository.getByTablePkValue(StrategyPavilionFileTypeEnum.JIG_PIC, strategyJig.getId());
            localFiles.add(getLocalFileDto(jigPic, jigPath + jigPic.getFileName()));
            StrategyPavilionFile jigStl = strategyPavilionFileRepository.getByTablePkValue(StrategyPavilionFileTypeEnum.JIG_STL, strategyJig.getId());
            localFiles.add(getLocalFileDto(jigStl, jigPath + jigStl.getFileName()));
            // Ring ids on jig heads are local after saveRings, so they match the ring files'
            // tablePkValue used in the lookup below.
            List<Integer> jigHeadRetentionRingIds = new ArrayList<>();
            for (JigHeadDto jigHeadDto : strategyJig.getJigHeadList()) {
                if (ObjectUtils.isEmpty(jigHeadDto.getJigHeadRetentionRingIds())) {
                    continue;
                }
                jigHeadRetentionRingIds.addAll(jigHeadDto.getJigHeadRetentionRingIds());
            }
            if (!jigHeadRetentionRingIds.isEmpty()) {
                // 卡环
                List<StrategyPavilionFile> files = strategyPavilionFileRepository.getList(StrategyPavilionFileTypeEnum.RETENTION_RING_STL, jigHeadRetentionRingIds);
                for (StrategyPavilionFile strategyPavilionFile : files) {
                    String ringPath = PathUtil.getStrategyJigRetentionRingLocalPath(jigPath, strategyPavilionFile.getTablePkValue());
                    localFiles.add(getLocalFileDto(strategyPavilionFile, ringPath + strategyPavilionFile.getFileName()));
                }
            }
        }
    }

    @Override
    public StartCamStrategyDto getStartCamStrategyDto(String workspace, String camId) {
        Blank blank = blankRepository.getByCamId(camId);
        if (ObjectUtils.isEmpty(blank)) {
            return null;
        }
        StrategyMachineConfig strategyMachineConfig = strategyMachineConfigRepository.getById(blank.getStrategyMachineId());
        if (ObjectUtils.isEmpty(strategyMachineConfig)) {
            return null;
        }
        // The jig comes from the blank, and the machine from the blank's strategyMachineId.
        StrategyJig strategyJig = strategyJigRepository.getById(blank.getJigId());
        StrategyConfig strategyConfig = strategyConfigRepository.getByMachineId(strategyMachineConfig.getId());
        String path = PathUtil.getStrategyLocalPath(workspace,
                strategyMachineConfig.getSupplierName(),
                strategyMachineConfig.getType(),
                strategyMachineConfig.getId());
        String jigPath = PathUtil.getStrategyJigLocalPath(workspace,
                strategyMachineConfig.getSupplierName(),
                strategyMachineConfig.getType(),
                strategyMachineConfig.getId());
        StrategyPavilionFile jigStl = strategyPavilionFileRepository.getByTablePkValue(StrategyPavilionFileTypeEnum.JIG_STL, blank.getJigId());
        StartCamStrategyDto startCamStrategyDto = new StartCamStrategyDto();
        // The strategy path uses the config's version and the machine path uses the machine's
        // version, e.g. X1_2.0.zip and X1-3.json.
        startCamStrategyDto.setStrategyPath(path + getStrategyLocalFileName(strategyMachineConfig.getType(), strategyConfig.getVersion()));
        startCamStrategyDto.setMachinePath(path + getMachineInfoLocalFileName(strategyMachineConfig.getType(), strategyMachineConfig.getVersion()));
        startCamStrategyDto.setJigStlPath(jigPath + jigStl.getFileName());
        // CAM receives cloud ids as machineId and jigId, and local ids under the LocalServer
        // names.
        startCamStrategyDto.setMachineId(strategyMachineConfig.getCloudId());
        startCamStrategyDto.setJigId(strategyJig.getCloudId());
        startCamStrategyDto.setLocalServerMachineId(strategyMachineConfig.getId());
        startCamStrategyDto.setMachineName(strategyMachineConfig.getName());
        startCamStrategyDto.setLocalServerJigId(blank.getJigId());
        startCamStrategyDto.setJigName(strategyJig.getName());
        startCamStrategyDto.setShapeMaterialDtos(getShapeMaterialForStartCamDtos(strategyJig.getShapeMaterialDtos()));
        startCamStrategyDto.setMaterialAnRepairRelationDtos(strategyJig.getMaterialAnRepairRelationDtos());
        // The tool level is standard unless getCamTool4() returns true, in which case it becomes
        // fine.
        startCamStrategyDto.setToolConfig("standard");
        Boolean camTool4 = camToolConfigService.getCamTool4();
        if (camTool4) {
            startCamStrategyDto.setToolConfig("fine");
        }
        List<Integer> jigHeadRetentionRingIds = new ArrayList<>();
        // Ring ids are gathered from all heads, in head order.
        for (JigHeadDto jigHeadDto : strategyJig.getJigHeadList()) {
            if (ObjectUtils.isEmpty(jigHeadDto.getJigHeadRetentionRingIds())) {
                continue;
            }
            jigHeadRetentionRingIds.addAll(jigHeadDto.getJigHeadRetentionRingIds());
        }
        if (!jigHeadRetentionRingIds.isEmpty()) {
            List<JigHeadRetentionRing> retentionRings = jigHeadRetentionRingRepository.getByIds(jigHeadRetentionRingIds);
            // Translates local ring ids back to cloud ids for CAM. Two rows with one id would make
            // toMap throw.
            Map<Integer, Integer> idMap = retentionRings.stream().collect(Collectors.toMap(JigHeadRetentionRing::getId, JigHeadRetentionRing::getCloudId));
            List<StrategyPavilionFile> files = strategyPavilionFileRepository.getList(StrategyPavilionFileTypeEnum.RETENTION_RING_STL, jigHeadRetentionRingIds);
            Map<Integer, String> fileMap = files.stream().collect(Collectors.toMap(StrategyPavilionFile::getTablePkValue, StrategyPavilionFile::getFileName));
            List<StartCamStrategyDto.RetentionRing> retentionRingList = new ArrayList<>();
            for (Integer jigHeadRetentionRingId : jigHeadRetentionRingIds) {
                StartCamStrategyDto.RetentionRing retentionRing = new StartCamStrategyDto.RetentionRing();
                retentionRing.setId(idMap.get(jigHeadRetentionRingId));
                // The ring directory is built from workspace, supplier, type, machine id and the
                // local ring id.
                String ringLocalPath = PathUtil.getStrategyJigRetentionRingLocalPath(
                        workspace,
                        strategyMachineConfig.getSupplierName(),
                        strategyMachineConfig.getType(),
                        strategyMachineConfig.getId(),
                        jigHeadRetentionRingId);
                // A ring with no STL row gets no model path, but it still appears in the list with
                // its cloud id.
                if (!ObjectUtils.isEmpty(fileMap.get(jigHeadRetentionRingId))) {
                    retentionRing.setModelFilePath(ringLocalPath + fileMap.get(jigHeadRetentionRingId));
                }
                retentionRingList.add(retentionRing);
            }
            startCamStrategyDto.setRetentionRingList(retentionRingList);
        }
        return startCamStrategyDto;
    }

    @Override
    public StrategyMachineConfig getStrategyMachineConfigByCamId(String camId) {
        Blank blank = blankRepository.getByCamId(camId);
        if (ObjectUtils.isEmpty(blank)) {
            return null;
        }
        StrategyMachineConfig strategyMachineConfig = strategyMachineConfigRepository.getById(blank.getStrategyMachineId());
        if (ObjectUtils.isEmpty(strategyMachineConfig)) {
            return null;
        }
        return strategyMachineConfig;
    }

    @Override
    public StrategyEditorResp strategyEditor(StrategyEditorReq req) {
        StrategyMachineConfig strategyMachineConfig = strategyMachineConfigRepository.getById(req.getStrategyMachineId());
        if (ObjectUtils.isEmpty(strategyMachineConfig)) {
            return null;
        }
        StrategyConfig strategyConfig = strategyConfigRepository.getByMachineId(strategyMachineConfig.getId());
        String path = PathUtil.getStrategyLocalPath(req.getWorkspace(), strategyMachineConfig.getSupplierName(),
                strategyMachineConfig.getType(), strategyMachineConfig.getId());
        String zipPath = PathUtil.getStrategyEditorLocalPath(req.getWorkspace(), strategyMachineConfig.getSupplierName(),
                strategyMachineConfig.getType(), strategyMachineConfig.getVersion());
        // 策略
        StrategyPavilionFile strategyConfigZip =
                strategyPavilionFileRepository.getByTablePkValue(StrategyPavilionFileTypeEnum.STRATEGY, req.getStrategyConfigId());
        // The zip row comes from the request's config id, while the local file name uses the
        // version of the machine's current config.
        LocalFileDto strategyConfigLocalFile = getLocalFileDto(strategyConfigZip,
                path + getStrategyLocalFileName(strategyMachineConfig.getType(), strategyConfig.getVersion()));
        strategyConfigLocalFile.setNeedZip(LocalFileUtil.NEED_UNZIP);
        // The unzip target is the editor directory followed by the machine type, e.g.
        // <editorDir>X1.
        strategyConfigLocalFile.setZipTarget(zipPath + strategyMachineConfig.getType());
        StrategyJig strategyJig = strategyJigRepository.getByJigNameAndMachineId(req.getJigName(), req.getStrategyMachineId());
        // The edited zip object is named <type>.zip and placed under the config's version, e.g.
        // X1.zip.
        String strategyEditorCloudPath = cloudPathService.getStrategyEditorCloudPath(strategyMachineConfig.getType(), strategyMachineConfig.getType() + ".zip", strategyConfig.getVersion());
        StrategyEditorResp strategyEditorResp = new StrategyEditorResp();
        strategyEditorResp.setStrategyConfigId(req.getStrategyConfigId());
        strategyEditorResp.setStrategyMachineId(req.getStrategyMachineId());
        strategyEditorResp.setStrategyConfigLocalFile(strategyConfigLocalFile);
        // The config name is the first machine jig config of the jig found by name on this
        // machine.
        strategyEditorResp.setConfigName(strategyJig.getMachineJigConfigDtos().getFirst().getName());
        strategyEditorResp.setStrategyEditorCloudPath(strategyEditorCloudPath);
        return strategyEditorResp;
    }

    @Override
    public void updateStrategyEditor(UpdateStrategyEditorReq req) {
        // 删除原有的策略压缩包
        StrategyPavilionFile strategyConfigZip =
                strategyPavilionFileRepository.getByTablePkValue(StrategyPavilionFileTypeEnum.STRATEGY, req.getStrategyConfigId());
        minioService.removeAsyncSneakyThrow(List.of(strategyConfigZip.getMinioPath()));
        // 删除原有记录
        strategyPavilionFileRepository.deleteByStrategyId(req.getStrategyConfigId());
        // The old entity is still in memory after the delete, so its other fields carry over to
        // the new row.
        StrategyPavilionFile strategyConfigZipNew = BeanCopierUtil.copy(strategyConfigZip, StrategyPavilionFile.class);
        // 修改新的策略
        strategyConfigZipNew.setId(null);
        strategyConfigZipNew.setIsDelete(false);
        strategyConfigZipNew.setMinioPath(req.getStrategyEditorCloudPath());
        strategyConfigZipNew.setMd5(req.getMd5());
        strategyConfigZipNew.setGmtCreate(DateUtil.nowByStamp());
        strategyPavilionFileRepository.save(strategyConfigZipNew);
        strategyConfigRepository.updateGmtModifiedById(req.getStrategyConfigId());
    }

    @Override
    public List<StartCamStrategyMachineDto> getStrategyMachines(String workspace) {
        List<StrategyMachineShapeMaterialResp> list = getList(null, null, 1);
        return getStrategyMachineDtos(workspace, list);
    }

    @Override
    public List<StartCamStrategyMachineDto> getStrategyMachines(String workspace, Integer machineId) {
        List<StartCamStrategyMachineDto> strategyMachines = new ArrayList<>();
        StartCamStrategyMachineDto startCamStrategyMachineDto = new StartCamStrategyMachineDto();
        StrategyMachineConfig strategyMachineConfig = strategyMachineConfigRepository.getById(machineId);
        // The cloud id goes to machineId and the local id to localServerMachineId, as in
        // getStartCamStrategyDto.
        startCamStrategyMachineDto.setLocalServerMachineId(strategyMachineConfig.getId());
        startCamStrategyMachineDto.setMachineId(strategyMachineConfig.getCloudId());
        startCamStrategyMachineDto.setMachineName(strategyMachineConfig.getName());
        String path = PathUtil.getStrategyLocalPath(workspace,
                strategyMachineConfig.getSupplierName(),
                strategyMachineConfig.getType(),
                strategyMachineConfig.getId());
        startCamStrategyMachineDto.setMachinePath(path + getMachineInfoLocalFileName(strategyMachineConfig.getType(), strategyMachineConfig.getVersion()));
        StrategyPavilionFile machinePic = strategyPavilionFileRepository.getByTablePkValue(StrategyPavilionFileTypeEnum.MACHINE_PIC, strategyMachineConfig.getId());
        startCamStrategyMachineDto.setMachinePicPath(path + machinePic.getFileName());
        StrategyConfig strategyConfig = strategyConfigRepository.getByMachineId(strategyMachineConfig.getId());
        startCamStrategyMachineDto.setStrategyPath(path + getStrategyLocalFileName(strategyMachineConfig.getType(), strategyConfig.getVersion()));
        List<StartCamStrategyMachineDto.Jig> jigs = new ArrayList<>();
        String jigPath = PathUtil.getStrategyJigLocalPath(workspace,
                strategyMachineConfig.getSupplierName(),
                strategyMachineConfig.getType(),
                strategyMachineConfig.getId());
        // Every jig stored against the machine, with no shape or material filtering.
        List<StrategyJig> list = strategyJigRepository.getListByMachineConfigIds(List.of(strategyMachineConfig.getId()));
        for (StrategyJig strategyJig : list) {
            StartCamStrategyMachineDto.Jig jig = new StartCamStrategyMachineDto.Jig();
            jig.setJigId(strategyJig.getCloudId());
            jig.setLocalServerJigId(strategyJig.getId());
            jig.setJigName(strategyJig.getName());
            StrategyPavilionFile jigStl = strategyPavilionFileRepository.getByTablePkValue(StrategyPavilionFileTypeEnum.JIG_STL, strategyJig.getId());
            jig.setJigStlPath(jigPath + jigStl.getFileName());
            StrategyPavilionFile jigPic = strategyPavilionFileRepository.getByTablePkValue(StrategyPavilionFileTypeEnum.JIG_PIC, strategyJig.getId());
            jig.setJigPicPath(jigPath + jigPic.getFileName());
            jig.setMaterialAnRepairRelationDtos(strategyJig.getMaterialAnRepairRelationDtos());
            jig.setShapeMaterialDtos(getShapeMaterialForStartCamDtos(strategyJig.getShapeMaterialDtos()));
            setRing(workspace, strategyJig, strategyMachineConfig, jig);
            jigs.add(jig);
        }
        startCamStrategyMachineDto.setJigs(jigs);
        strategyMachines.add(startCamStrategyMachineDto);
        return strategyMachines;
    }

    private void setRing(String workspace, StrategyJig strategyJig, StrategyMachineConfig strategyMachineConfig, StartCamStrategyMachineDto.Jig jig) {
        // Fills a jig's ring list for CAM. It gathers local ring ids from the heads and maps them
        // to cloud ids. Each ring's model path is built from its subdirectory and STL name. A jig
        // without ring ids gets no list at all.
        List<Integer> jigHeadRetentionRingIds = new ArrayList<>();
        for (JigHeadDto jigHeadDto : strategyJig.getJigHeadList()) {
            if (ObjectUtils.isEmpty(jigHeadDto.getJigHeadRetentionRingIds())) {
                continue;
            }
            jigHeadRetentionRingIds.addAll(jigHeadDto.getJigHeadRetentionRingIds());
        }
        if (jigHeadRetentionRingIds.isEmpty()) {
            return;
        }
        // Ring rows are loaded by local id to reach their cloud ids.
        List<JigHeadRetentionRing> retentionRings = jigHeadRetentionRingRepository.getByIds(jigHeadRetentionRingIds);
        Map<Integer, Integer> idMap = retentionRings.stream().collect(Collectors.toMap(JigHeadRetentionRing::getId, JigHeadRetentionRing::getCloudId));
        List<StrategyPavilionFile> files = strategyPavilionFileRepository.getList(StrategyPavilionFileTypeEnum.RETENTION_RING_STL, jigHeadRetentionRingIds);
        Map<Integer, String> fileMap = files.stream().collect(Collectors.toMap(StrategyPavilionFile::getTablePkValue, StrategyPavilionFile::getFileName));
        List<StartCamStrategyMachineDto.Jig.RetentionRing> retentionRingList = new ArrayList<>();
        for (Integer jigHeadRetentionRingId : jigHeadRetentionRingIds) {
            StartCamStrategyMachineDto.Jig.RetentionRing retentionRing = new StartCamStrategyMachineDto.Jig.RetentionRing();
            retentionRing.setId(idMap.get(jigHeadRetentionRingId));
            String ringLocalPath = PathUtil.getStrategyJigRetentionRingLocalPath(
                    workspace,
                    strategyMachineConfig.getSupplierName(),
                    strategyMachineConfig.getType(),
                    strategyMachineConfig.getId(),
                    jigHeadRetentionRingId);
            // The path joins the ring subdirectory and the STL name found for that local ring id.
            retentionRing.setModelFilePath(ringLocalPath + fileMap.get(jigHeadRetentionRingId));
            retentionRingList.add(retentionRing);
        }
        jig.setRetentionRingList(retentionRingList);
    }

    @Override
    public List<StrategyMachineConfig> getListByType(String type) {
        // 排除掉已使用的设备
        List<Equipment> allList = equipmentRepository.getAllList();
        Set<Integer> collect = allList.stream().map(Equipment::getStrategyMachineConfigId).filter(Objects::nonNull).collect(Collectors.toSet());
        return strategyMachineConfigRepository.getListByType(type).stream().filter(e -> !collect.contains(e.getId())).toList();
    }

    @Override
    public List<StrategyMachineConfig> getListByTypeAndSubModel(String type, String subModel) {
        // 通过subModel最后一个"-"之前的部分作为modeCode获取设备
        if (!ObjectUtils.isEmpty(subModel)) {
            // A sub-model with no hyphen makes lastIndexOf return -1, and substring then throws
            // StringIndexOutOfBoundsException.
            String subModelStart = subModel.substring(0, subModel.lastIndexOf("-"));
            List<Equipment> allList = equipmentRepository.getAllList();
            Set<Integer> collect = allList.stream().map(Equipment::getStrategyMachineConfigId).filter(Objects::nonNull).collect(Collectors.toSet());
            List<StrategyMachineConfig> listByModeCode = strategyMachineConfigRepository.getListByModeCode(subModelStart);
            // Emptiness is tested before the used-equipment filter. A mode code whose machines are
            // all in use therefore returns an empty list instead of falling back.
            if (ObjectUtils.isEmpty(listByModeCode)) {
                return getListByType(type);
            }
            return listByModeCode.stream().filter(e -> !collect.contains(e.getId())).toList();
        }
        // 通过type获取设备
        return getListByType(type);
    }

    @Override
    public Boolean judgeIsUpdateStrategyConfig() {
        List<StrategyResp> list = getList();
        if (list.isEmpty()) {
            return Boolean.FALSE;
        }
        Set<Boolean> collect = list.stream().map(StrategyResp::getIsUpdateStrategyConfig).collect(Collectors.toSet());
        return collect.contains(Boolean.TRUE);
    }

    @Override
    public void checkMachineVersion(String type) {
        synchronized (type.intern()) {
            try {
                if (!up3dService.hasNet()) {
                    return;
                }
                Properties config = FileConfig.getConfig();
                String version = config.getProperty(OemInfoEnum.OEM_VERSION.msg);
                if (!version.equalsIgnoreCase(OemInfoEnum.DH.msg)) {
                    return;
                }
                List<StrategyMachineResp> strategyMachineInfo = getStrategyMachineInfo();
                // Keyed by machine type. Two remote machines with one type would make toMap throw,
                // which the catch below logs.
                Map<String, StrategyMachineResp> machineRespMap = strategyMachineInfo.stream().collect(Collectors.toMap(StrategyMachineResp::getType, t -> t));
                List<StrategyMachineConfig> list = strategyMachineConfigRepository.getList();
                // Only the local machines of the requested type are passed on.
                Map<String, List<StrategyMachineConfig>> collect = list.stream().collect(Collectors.groupingBy(StrategyMachineConfig::getType));
                updateMachineInfo(collect.get(type), machineRespMap);
            } catch (Exception e) {
                log.error("checkVersion,{}", e.getMessage());
            }
        }
    }


    @Override
    public List<String> getAllMaterials() {
        List<StrategyJig> strategyJigs = getAllStrategyJigs();
        return getMaterials(strategyJigs);
    }

    @Override
    public List<String> getAllRepairs() {
        List<StrategyJig> strategyJigs = getAllStrategyJigs();
        Set<String> collect = new HashSet<>();
        for (StrategyJig strategyJig : strategyJigs) {
            List<MaterialAnRepairRelationDto> materialAnRepairRelations = strategyJig.getMaterialAnRepairRelationDtos();
            for (MaterialAnRepairRelationDto materialAnRepairRelation : materialAnRepairRelations) {
                collect.addAll(materialAnRepairRelation.getRepairTypes());
            }
        }
        return new ArrayList<>(collect);
    }

    @Override
    public List<String> getMaterialsByStrategyMachineConfigId(Integer strategyMachineConfigId) {
        List<StrategyJig> strategyJigs = strategyJigRepository.getListByMachineConfigIds(List.of(strategyMachineConfigId));
        return getMaterials(strategyJigs);
    }

    @Override
    public List<String> getMaterialsByMachineType(String machineType) {
        // An unknown machine type gives an empty list.
        StrategyMachineConfig strategyMachineConfig = strategyMachineConfigRepository.getByType(machineType);
        if (ObjectUtils.isEmpty(strategyMachineConfig)) {
            return List.of();
        }
        List<StrategyJig> strategyJigs = strategyJigRepository.getListByMachineConfigIds(List.of(strategyMachineConfig.getId()));
        return getMaterials(strategyJigs);
    }

    @Override
    public List<StrategyDownloadResp> judgeNewEncryptionStrategy(StrategyDownloadReq req) {
        List<Integer> strategyCloudIds = new ArrayList<>();
        Map<Integer, StrategyConfig> map = new HashMap<>();
        List<StrategyMachineConfig> allList = strategyMachineConfigRepository.getAllList();
        for (StrategyMachineConfig strategyMachineConfig : allList) {
            // Each listed machine is expected to have a config; its zip row is looked up by the
            // local config id.
            StrategyConfig strategyConfig = strategyConfigRepository.getByMachineId(strategyMachineConfig.getId());
            StrategyPavilionFile strategyConfigZip = strategyPavilionFileRepository.getByTablePkValue(StrategyPavilionFileTypeEnum.STRATEGY, strategyConfig.getId());
            if (strategyConfigZip != null) {
                continue;
            }
            // strategyCloudIds is used below only to tell whether any config lacks its zip.
            strategyCloudIds.add(strategyConfig.getCloudId());
            map.put(strategyMachineConfig.getId(), strategyConfig);
        }
        if (strategyCloudIds.isEmpty()) {
            return new ArrayList<>();
        }
        List<StrategyDownloadResp> list = new ArrayList<>();
        // The second pass keeps the machine order of getAllList and visits only the machines
        // recorded in the map.
        for (StrategyMachineConfig strategyMachineConfig : allList) {
            StrategyConfig strategyConfig = map.get(strategyMachineConfig.getId());
            if (strategyConfig == null) {
                continue;
            }
            StrategyDownloadResp strategyDownloadResp = new StrategyDownloadResp();
            // The file name and local path use the zip name for the machine type and config
            // version.
            strategyDownloadResp.setFileName(getStrategyLocalFileName(strategyMachineConfig.getType(), strategyConfig.getVersion()));
            strategyDownloadResp.setId(strategyConfig.getCloudId());
            strategyDownloadResp.setTablePkValue(strategyConfig.getCloudId());
            strategyDownloadResp.setType(StrategyPavilionFileTypeEnum.STRATEGY.getCode());
            strategyDownloadResp.setMinioBucket(minioConfig.getBucket());
            // 本地路径
            String localPath = PathUtil.getStrategyCloudLocalPath(req.getWorkspace(), strategyMachineConfig.getSupplierName(),
                    strategyMachineConfig.getType()) + getStrategyLocalFileName(strategyMachineConfig.getType(), strategyConfig.getVersion());
            strategyDownloadResp.setLocalPath(localPath);
            strategyDownloadResp.setMinioPath(
                    cloudPathService.getStrategyMachineCloudPath(strategyMachineConfig.getType(),
                            strategyDownloadResp.getFileName(), strategyDownloadResp.getType())
            );
            strategyDownloadResp.setStrategyId(strategyConfig.getId());
            list.add(strategyDownloadResp);
        }
        return list;
    }

    @Override
    public void addNewEncryptionStrategyFile(List<AddNewEncryptionStrategyFileReq> reqs) {
        for (AddNewEncryptionStrategyFileReq req : reqs) {
            addFiles(List.of(req.getStrategyPavilionFileDto()), null, req.getStrategyId());
        }
    }


    @Override
    public void initOemInfo() {
        // 仅DP版本执行初始化
        Properties config = FileConfig.getConfig();
        String version = config.getProperty(OemInfoEnum.OEM_VERSION.msg);
        if (!version.equalsIgnoreCase(OemInfoEnum.DP.msg)) {
            return;
        }
        List<StrategyMachineConfig> list = strategyMachineConfigRepository.getList();
        // Stays null when no machine is stored, which sends every pack to addStrategy.
        Map<String, List<StrategyMachineConfig>> codeMap = null;
        if (!list.isEmpty()) {
            codeMap = list.stream().collect(Collectors.groupingBy(StrategyMachineConfig::getModeCode));
        }
        // Packs come from a strategyPacks folder resolved by ResourceUtils.getOuterFilePath.
        String strategyPacksPath = ResourceUtils.getOuterFilePath("strategyPacks");
        File strategyPacks = new File(strategyPacksPath);
        File[] files = strategyPacks.listFiles();
        if (ObjectUtils.isEmpty(files)) {
            return;
        }
        for (File file : files) {
            // Loose files at the top level are ignored; only folders count as packs.
            if (file.isFile()) {
                continue;
            }
            File[] listFiles = file.listFiles();
            if (ObjectUtils.isEmpty(listFiles)) {
                continue;
            }
            AddStrategyReq addStrategyReq = getAddStrategyReq(listFiles);
            // Folders without a parsable init.json are skipped.
            if (addStrategyReq == null) {
                continue;
            }
            boolean isUpdateMachine = false;
            String modeCode = addStrategyReq.getStrategyMachineConfig().getModeCode();
            StrategyMachineConfig strategyMachine = null;
            if (codeMap != null && codeMap.get(modeCode) != null) {
                List<StrategyMachineConfig> strategyMachineConfigs = codeMap.get(modeCode);
                // When several machines share a mode code, the first one is updated.
                strategyMachine = strategyMachineConfigs.getFirst();
                isUpdateMachine = true;
            }
            String modelType = addStrategyReq.getStrategyMachineConfig().getType();
            // Files are walked per type so the type is at hand for the object path.
            Map<Integer, List<StrategyPavilionFileDto>> fileTypeMap = addStrategyReq.getStrategyPavilionFiles().stream().collect(Collectors.groupingBy(StrategyPavilionFileDto::getType));
            List<StrategyPavilionFileDto> strategyPavilionFiles = new ArrayList<>();
            for (Map.Entry<Integer, List<StrategyPavilionFileDto>> pavilionFile : fileTypeMap.entrySet()) {
                for (StrategyPavilionFileDto strategyPavilionFileDto : pavilionFile.getValue()) {
                    String machineCloudPath = cloudPathService.getStrategyMachineCloudPath(
                            modelType, strategyPavilionFileDto.getFileName(), pavilionFile.getKey());
                    // Machine and strategy files sit in the folder itself, and jig files in its
                    // jig subfolder, e.g. <pack>/jig/a.stl.
                    String localPath = file.getAbsolutePath() + File.separator + strategyPavilionFileDto.getFileName();
                    if (StrategyPavilionFileTypeEnum.jigCodes().contains(pavilionFile.getKey())) {
                        localPath = file.getAbsolutePath() + File.separator + "jig" + File.separator + strategyPavilionFileDto.getFileName();
                    }
                    // The object path set next replaces whatever path init.json carried, so
                    // addFiles records the uploaded location.
                    minioService.upload(new File(localPath), machineCloudPath, "127.0.0.1");
                    strategyPavilionFileDto.setMinioPath(machineCloudPath);
                    strategyPavilionFiles.add(strategyPavilionFileDto);
                }
            }
            addStrategyReq.setStrategyPavilionFiles(strategyPavilionFiles);
            if (isUpdateMachine) {
                StrategyMachineConfig strategyMachineNew =
                        BeanCopierUtil.copy(addStrategyReq.getStrategyMachineConfig(), StrategyMachineConfig.class);
                // On the update path, the machine row keeps its local id and takes the pack's
                // fields, including cloud-form jigIds that updateJigIds converts later.
                strategyMachineNew.setId(strategyMachine.getId());
                strategyMachineConfigRepository.updateById(strategyMachineNew);

                List<StrategyJig> jigs = strategyJigRepository.getByMachineId(strategyMachine.getId());
                // Existing jigs keyed by cloud id. Pack jig ids are cloud ids, so a hit means
                // update and a miss means add.
                Map<Integer, StrategyJig> jigMap = jigs.stream().collect(Collectors.toMap(StrategyJig::getCloudId, t -> t));
                List<StrategyJigDto> strategyJigsNew = new ArrayList<>();
                List<StrategyJigDto> strategyJigs = addStrategyReq.getStrategyJigs();
                for (StrategyJigDto strategyJig : strategyJigs) {
                    // An existing jig is updated in place and not added again.
                    StrategyJig jig = jigMap.get(strategyJig.getId());
                    if (jig != null) {
                        // 更新夹具信息
                        updateJigs(strategyJig, addStrategyReq.getStrategyConfig().getJigs(), strategyMachine.getId());
                        continue;
                    }
                    strategyJigsNew.add(strategyJig);
                }
                // 删除以前的所有数据
                deleteInfo(strategyMachine, jigs);
                // deleteInfo, just above, cleared the old jig files, strategy zip, config and
                // machine files but not the jig rows, so only jigs new to this machine are
                // inserted here.
                addJigs(strategyJigsNew, strategyMachine.getId(), addStrategyReq.getStrategyConfig().getJigs());
                updateJigIds(strategyMachineNew);
                // A fresh config and its files replace the ones deleteInfo removed. Rings are not
                // created on this path.
                StrategyConfig strategyConfig = addStrategyConfig(addStrategyReq.getStrategyConfig(), strategyMachine.getId());
                addFiles(addStrategyReq.getStrategyPavilionFiles(), strategyMachine.getId(), strategyConfig.getId());
            } else {
                addStrategy(addStrategyReq);
            }
        }
        // The whole pack directory is deleted once the loop ends.
        FileUtil.deleteDirPath(strategyPacksPath);
    }

    /**
     * Removes both the rows and the stored objects for the given jigs' pictures and STLs, the
     * machine's strategy zip, its machine info and its picture. It also deletes the config rows.
     * Jig rows and ring rows are left in place.
     */
    private void deleteInfo(StrategyMachineConfig strategyMachine, List<StrategyJig> jigs) {
        Set<Integer> jigIds = jigs.stream().map(StrategyJig::getId).collect(Collectors.toSet());
        List<StrategyPavilionFile> jigFiles = strategyPavilionFileRepository.getList(StrategyPavilionFileTypeEnum.JIG_PIC, jigIds);
        for (StrategyPavilionFile jigFile : jigFiles) {
            strategyPavilionFileRepository.deleteById(jigFile.getId());
            minioService.removeAsyncSneakyThrow(List.of(jigFile.getMinioPath()));
        }
        List<StrategyPavilionFile> jigStlFiles = strategyPavilionFileRepository.getList(StrategyPavilionFileTypeEnum.JIG_STL, jigIds);
        for (StrategyPavilionFile jigFile : jigStlFiles) {
            strategyPavilionFileRepository.deleteById(jigFile.getId());
            minioService.removeAsyncSneakyThrow(List.of(jigFile.getMinioPath()));
        }
        StrategyConfig strategyConfig = strategyConfigRepository.getByMachineId(strategyMachine.getId());
        StrategyPavilionFile strategyConfigZip =
                strategyPavilionFileRepository.getByTablePkValue(StrategyPavilionFileTypeEnum.STRATEGY, strategyConfig.getId());
        // The config is read before its rows are deleted, because the zip row is found through the
        // config id.
        minioService.removeAsyncSneakyThrow(List.of(strategyConfigZip.getMinioPath()));
        strategyConfigRepository.deleteByMachineId(strategyMachine.getId());
        strategyPavilionFileRepository.deleteById(strategyConfigZip.getId());
        StrategyPavilionFile machineInfoFile = strategyPavilionFileRepository.getByTablePkValue(StrategyPavilionFileTypeEnum.MACHINE_INFO, strategyMachine.getId());
        minioService.removeAsyncSneakyThrow(List.of(machineInfoFile.getMinioPath()));
        strategyPavilionFileRepository.deleteById(machineInfoFile.getId());
        StrategyPavilionFile machinePicFile = strategyPavilionFileRepository.getByTablePkValue(StrategyPavilionFileTypeEnum.MACHINE_PIC, strategyMachine.getId());
        minioService.removeAsyncSneakyThrow(List.of(machinePicFile.getMinioPath()));
        strategyPavilionFileRepository.deleteById(machinePicFile.getId());
    }

    @Override
    public List<StartCamStrategyMachineDto> getStrategyMachinesForDentureCad(String workspace) {
        List<StrategyMachineShapeMaterialResp> list =
                getList(EmbryopieceEnum.ROUND_CAKES.getCode(), "BicolorPMMA", 0);
        return getStrategyMachineDtos(workspace, list);
    }

    @Override
    public MachineInfoRes getMachineInfo(GetMachineInfoReq req) {
        StrategyMachineConfig strategyMachineConfig = strategyMachineConfigRepository.getByType(req.getMachineModel());
        if (strategyMachineConfig == null) {
            return null;
        }
        StrategyJig strategyJig = strategyJigRepository.getByJigNameAndMachineId(req.getJigName(), strategyMachineConfig.getId());
        if (strategyJig == null) {
            return null;
        }
        MachineInfoRes machineInfoRes = new MachineInfoRes();
        machineInfoRes.setStrategyMachineId(strategyMachineConfig.getId());
        machineInfoRes.setJigId(strategyJig.getId());
        return machineInfoRes;
    }

    @Override
    public void updateStrategyFileMd5(List<UpdateStrategyFileMd5Req> reqs) {
        for (UpdateStrategyFileMd5Req req : reqs) {
            strategyPavilionFileRepository.updateFileMd5ById(req.getStrategyPavilionFileId(), req.getMd5());
        }
    }

    @Override
    public List<Integer> getSameJigIds(Integer jigId) {
        StrategyJig strategyJig = strategyJigRepository.getById(jigId);
        List<StrategyJig> list = strategyJigRepository.getByName(strategyJig.getName());
        if (!list.isEmpty()) {
            return list.stream().map(StrategyJig::getId).toList();
        }
        return List.of();
    }

    @Override
    public void updateStrategy(String camId) {
        // 更新所有对应的策略
        if (ObjectUtils.isEmpty(camId)) {
            return;
        }
        // Reads the order by its id through the lambda query; one() expects at most one row.
        OrderCam orderCam = orderCamService.lambdaQuery().eq(OrderCam::getId, camId).one();
        StrategyMachineConfig strategyMachineConfig = strategyMachineConfigRepository.getById(orderCam.getStrategyMachineId());
        // An active machine needs no move.
        if (!strategyMachineConfig.getIsDelete()) {
            return;
        }
        List<StrategyMachineConfig> listByModeCode = strategyMachineConfigRepository.getListByModeCode(strategyMachineConfig.getModeCode());
        if (listByModeCode.isEmpty()) {
            return;
        }
        StrategyMachineConfig first = listByModeCode.getFirst();
        List<StrategyJig> jigs = strategyJigRepository.getByMachineId(first.getId());
        // Keyed by jig name. Two jigs with one name on the machine would make toMap throw.
        Map<String, StrategyJig> collect = jigs.stream().collect(Collectors.toMap(StrategyJig::getName, t -> t));
        StrategyJig strategyJig = strategyJigRepository.getById(orderCam.getJigId());
        // The jig is matched by name, since local jig ids differ between machines.
        StrategyJig jig = collect.get(strategyJig.getName());
        if (jig == null) {
            return;
        }
        OrderCam orderCamUpdate = new OrderCam();
        orderCamUpdate.setId(orderCam.getId());
        orderCamUpdate.setStrategyMachineId(first.getId());
        orderCamUpdate.setJigId(jig.getId());
        orderCamService.updateById(orderCamUpdate);

        // The blank is repointed as well, so later lookups by CAM id through the blank reach the
        // new machine and jig.
        blankRepository.updateJigIdAndStrategyMachineIdByCamId(jig.getId(), first.getId(), orderCam.getId());
    }

    /**
     * Marks the config as imported and resets its creation time. It replaces the name only when
     * one is given, and copies the single note into every language-specific note field.
     */
    private void updateStrategyInfo(ExportStrategyReq req, StrategyConfig strategyConfig) {
        strategyConfig.setIsImport(true);
        strategyConfig.setGmtCreate(DateUtil.nowByStamp());
        if (!ObjectUtils.isEmpty(req.getStrategyName())) {
            strategyConfig.setName(req.getStrategyName());
        }
        strategyConfig.setNote(req.getNote());
        strategyConfig.setNoteHk(req.getNote());
        strategyConfig.setNoteIt(req.getNote());
        strategyConfig.setNoteFr(req.getNote());
        strategyConfig.setNoteEs(req.getNote());
        strategyConfig.setNoteDe(req.getNote());
        strategyConfig.setNoteJp(req.getNote());
        strategyConfig.setNoteKr(req.getNote());
        strategyConfig.setNoteRu(req.getNote());
        strategyConfig.setNoteTr(req.getNote());
        strategyConfig.setNoteUk(req.getNote());
        strategyConfig.setNotePt(req.getNote());
        strategyConfigRepository.updateById(strategyConfig);
    }

    @NotNull
    private List<StartCamStrategyMachineDto> getStrategyMachineDtos(String workspace,
                                                                    List<StrategyMachineShapeMaterialResp> list) {
        List<StartCamStrategyMachineDto> strategyMachines = new ArrayList<>();
        for (StrategyMachineShapeMaterialResp strategyMachine : list) {
            StartCamStrategyMachineDto startCamStrategyMachineDto = new StartCamStrategyMachineDto();
            startCamStrategyMachineDto.setLocalServerMachineId(strategyMachine.getId());
            startCamStrategyMachineDto.setMachineId(strategyMachine.getCloudId());
            startCamStrategyMachineDto.setMachineName(strategyMachine.getName());
            String path = PathUtil.getStrategyLocalPath(workspace,
                    strategyMachine.getSupplierName(),
                    strategyMachine.getType(),
                    strategyMachine.getId());
            startCamStrategyMachineDto.setMachinePath(path + getMachineInfoLocalFileName(strategyMachine.getType(), strategyMachine.getVersion()));
            // The machine picture path uses the picture row's own file name.
            StrategyPavilionFile machinePic = strategyPavilionFileRepository.getByTablePkValue(StrategyPavilionFileTypeEnum.MACHINE_PIC, strategyMachine.getId());
            startCamStrategyMachineDto.setMachinePicPath(path + machinePic.getFileName());
            StrategyConfig strategyConfig = strategyConfigRepository.getByMachineId(strategyMachine.getId());
            startCamStrategyMachineDto.setStrategyPath(path + getStrategyLocalFileName(strategyMachine.getType(), strategyConfig.getVersion()));
            String jigPath = PathUtil.getStrategyJigLocalPath(workspace,
                    strategyMachine.getSupplierName(),
                    strategyMachine.getType(),
                    strategyMachine.getId());
            List<StartCamStrategyMachineDto.Jig> jigs = new ArrayList<>();
            // Only the jigs that passed the filter in getList are converted.
            List<StrategyMachineShapeMaterialResp.Jigs> jigsList = strategyMachine.getJigs();
            for (StrategyMachineShapeMaterialResp.Jigs strategyJig : jigsList) {
                StartCamStrategyMachineDto.Jig jig = new StartCamStrategyMachineDto.Jig();
                jig.setJigId(strategyJig.getCloudId());
                jig.setLocalServerJigId(strategyJig.getId());
                jig.setJigName(strategyJig.getName());
                StrategyPavilionFile jigStl = strategyPavilionFileRepository.getByTablePkValue(StrategyPavilionFileTypeEnum.JIG_STL, strategyJig.getId());
                jig.setJigStlPath(jigPath + jigStl.getFileName());
                StrategyPavilionFile jigPic = strategyPavilionFileRepository.getByTablePkValue(StrategyPavilionFileTypeEnum.JIG_PIC, strategyJig.getId());
                jig.setJigPicPath(jigPath + jigPic.getFileName());
                jig.setMaterialAnRepairRelationDtos(strategyJig.getMaterialAnRepairRelationDtos());
                jig.setShapeMaterialDtos(getShapeMaterialForStartCamDtos(strategyJig.getShapeMaterialDtos()));
                // setRing needs a StrategyJig, so the response jig is copied into one. The ring
                // ids on its heads are what setRing reads.
                setRing(workspace, BeanCopierUtil.copy(strategyJig, StrategyJig.class), strategyMachine, jig);
                jigs.add(jig);
            }
            startCamStrategyMachineDto.setJigs(jigs);
            strategyMachines.add(startCamStrategyMachineDto);
        }
        return strategyMachines;
    }

    /**
     * Parses the first file named init.json, in any case, into an AddStrategyReq. A read error is
     * logged and the search continues; null means none was parsed. The bytes are decoded with the
     * platform default charset.
     */
    private AddStrategyReq getAddStrategyReq(File[] files) {
        for (File file : files) {
            if (file.getName().equalsIgnoreCase("init.json")) {
                try {
                    String content = new String(Files.readAllBytes(file.toPath()));
                    return JSON.parseObject(content, AddStrategyReq.class);
                } catch (IOException e) {
                    log.error("initOemInfo,读取文件错误");
                }
            }
        }
        return null;
    }

    @NotNull
    private static List<ShapeMaterialForStartCamDto> getShapeMaterialForStartCamDtos(List<ShapeMaterialDto> list) {
        List<ShapeMaterialForStartCamDto> shapeMaterialDtos = new ArrayList<>();
        for (ShapeMaterialDto shapeMaterialDto : list) {
            ShapeMaterialForStartCamDto shapeMaterialForStartCamDto = new ShapeMaterialForStartCamDto();
            shapeMaterialForStartCamDto.setShape(shapeMaterialDto.getShape().toString());
            shapeMaterialForStartCamDto.setMaterials(shapeMaterialDto.getMaterials());
            shapeMaterialDtos.add(shapeMaterialForStartCamDto);
        }
        return shapeMaterialDtos;
    }

    @NotNull
    private static ArrayList<String> getMaterials(List<StrategyJig> strategyJigs) {
        Set<String> collect = new HashSet<>();
        for (StrategyJig strategyJig : strategyJigs) {
            List<MaterialAnRepairRelationDto> materialAnRepairRelations = strategyJig.getMaterialAnRepairRelationDtos();
            // Materials are deduplicated within each jig first, then across jigs.
            Set<String> materialName = materialAnRepairRelations.stream().map(MaterialAnRepairRelationDto::getMaterialType).collect(Collectors.toSet());
            for (String s : materialName) {
                if (s.equalsIgnoreCase("WAX")) {
                    collect.add("Wax");
                } else {
                    collect.add(s);
                }
            }
        }
        return new ArrayList<>(collect);
    }

    /**
     * All jigs of the listed machines, looked up by machine config id rather than by the machines'
     * jigIds.
     */
    private List<StrategyJig> getAllStrategyJigs() {
        List<StrategyMachineConfig> list = strategyMachineConfigRepository.getList();
        Set<Integer> ids = list.stream().map(StrategyMachineConfig::getId).collect(Collectors.toSet());
        return strategyJigRepository.getListByMachineConfigIds(ids);
    }


    /**
     * Adds jigs the remote side lists for the machine that are not stored yet and are named in the
     * config. It then downloads their STL, picture and ring files, re-uploads them, creates their
     * rings and stores the file rows.
     */
    private void addCloudJigs(Integer machineId, List<StrategyJigDto> strategyJigs, List<StrategyConfigJigDto> strategyConfigJigs) {
        if (ObjectUtils.isEmpty(strategyConfigJigs)) {
            return;
        }
        StrategyMachineConfig strategyMachineConfig = strategyMachineConfigRepository.getById(machineId);
        List<StrategyJig> jigs = strategyJigRepository.getByMachineId(machineId);
        // Stored jigs keyed by cloud id; incoming jig ids are cloud ids too.
        Map<Integer, StrategyJig> collect = jigs.stream().collect(Collectors.toMap(StrategyJig::getCloudId, t -> t));
        // 去掉已经存在的夹具
        List<StrategyJigDto> strategyJigList = strategyJigs.stream()
                .filter(strategyJig -> (collect.get(strategyJig.getId()) == null)).toList();
        // Nothing to add when every incoming jig is stored already.
        if (ObjectUtils.isEmpty(strategyJigList)) {
            return;
        }
        // 只保留策略配置中包含的新夹具
        Set<Integer> strategyConfigIds = strategyConfigJigs.stream().map(StrategyConfigJigDto::getId).collect(Collectors.toSet());
        // Incoming jigs missing from the config's jig list are left out, since addJigs would skip
        // them anyway.
        List<StrategyJigDto> list = strategyJigList.stream()
                .filter(strategyJig -> (strategyConfigIds.contains(strategyJig.getId()))).toList();
        if (ObjectUtils.isEmpty(list)) {
            return;
        }
        addJigs(list, machineId, strategyConfigJigs);
        // 填充夹具文件数据
        // 保存新的夹具文件和插入策略文件表中，如果带有卡环还要保存卡环文件
        StrategyMachineDownloadDto data = rpcCamStrategyService.getStrategyDownloadsByMachineId(strategyMachineConfig.getCloudId()).getData();
        // Rows are grouped by file type, then indexed by tablePkValue: the cloud jig id for jig
        // files and the cloud ring id for ring files.
        Map<Integer, List<StrategyDownloadDto>> downloadTypeMap = data.getDownloads().stream().collect(Collectors.groupingBy(StrategyDownloadDto::getType));
        // 拿到夹具的stl，夹具的图片和插入这个夹具所有的卡环stl，跟策略文件更新一致，不同地方在于只下载list的夹具
        List<StrategyDownloadDto> jigStlFileList = downloadTypeMap.getOrDefault(StrategyPavilionFileTypeEnum.JIG_STL.getCode(), List.of());
        // A repeated tablePkValue within one type makes toMap throw.
        Map<Integer, StrategyDownloadDto> jigStlMap = jigStlFileList.stream().collect(Collectors.toMap(StrategyDownloadDto::getTablePkValue, t -> t));
        List<StrategyDownloadDto> jigPicFileList = downloadTypeMap.getOrDefault(StrategyPavilionFileTypeEnum.JIG_PIC.getCode(), List.of());
        Map<Integer, StrategyDownloadDto> jigPicMap = jigPicFileList.stream().collect(Collectors.toMap(StrategyDownloadDto::getTablePkValue, t -> t));
        List<StrategyDownloadDto> ringFileList = downloadTypeMap.getOrDefault(StrategyPavilionFileTypeEnum.RETENTION_RING_STL.getCode(), List.of());
        Map<Integer, StrategyDownloadDto> ringMap = ringFileList.stream().collect(Collectors.toMap(StrategyDownloadDto::getTablePkValue, t -> t));
        List<StrategyPavilionFileDto> strategyPavilionFileDtoList = new ArrayList<>();
        // Files are fetched only for jigs in this list. A jig without a remote STL or picture
        // simply contributes none.
        for (StrategyJigDto strategyJigDto : list) {
            StrategyDownloadDto stlDownloadDto = jigStlMap.get(strategyJigDto.getId());
            if (stlDownloadDto != null) {
                strategyPavilionFileDtoList.add(
                        getStrategyPavilionFileDto(stlDownloadDto, strategyMachineConfig)
                );
            }
            StrategyDownloadDto picDownloadDto = jigPicMap.get(strategyJigDto.getId());
            if (picDownloadDto != null) {
                strategyPavilionFileDtoList.add(
                        getStrategyPavilionFileDto(picDownloadDto, strategyMachineConfig)
                );
            }
            // 卡环stl下载
            for (JigHeadDto jigHeadDto : strategyJigDto.getJigHeadList()) {
                if (ObjectUtils.isEmpty(jigHeadDto.getJigHeadRetentionRingIds())) {
                    continue;
                }
                for (Integer jigHeadRetentionRingId : jigHeadDto.getJigHeadRetentionRingIds()) {
                    StrategyDownloadDto ringDownloadDto = ringMap.get(jigHeadRetentionRingId);
                    if (ringDownloadDto != null) {
                        strategyPavilionFileDtoList.add(
                                getStrategyPavilionFileDto(ringDownloadDto, strategyMachineConfig)
                        );
                    }
                }
            }
        }
        // 保存cloudId和数据库表中的id
        addCloudJigSaveRings(machineId, list, strategyPavilionFileDtoList);
        // addCloudJigSaveRings, just above, switched the ring file ids to local ids. The config id
        // is null because no strategy file is in this list.
        addFiles(strategyPavilionFileDtoList, machineId, null);
    }

    /**
     * Downloads one remote file over HTTP into a temp file, uploads it to its object path and
     * deletes the temp copy. The returned DTO carries the cloud tablePkValue as its id.
     */
    private StrategyPavilionFileDto getStrategyPavilionFileDto(StrategyDownloadDto download,
                                                               StrategyMachineConfig strategyMachineConfig) {
        // The temp name is tmpdir, a separator, a 32-character UUID without hyphens, then the file
        // name, e.g. /tmp/<uuid>jig.stl. Concurrent downloads of one name therefore use different
        // paths.
        String tempDirPath = System.getProperty("java.io.tmpdir") + File.separator + UUID.fastUUID().toString(true) + download.getFileName();
        // HttpUtil.downloadFile fetches the ossPath URL into the temp file.
        HttpUtil.downloadFile(download.getOssPath(), tempDirPath);
        String minioPath = cloudPathService.getStrategyMachineCloudPath(strategyMachineConfig.getType(),
                download.getFileName(), download.getType());
        File file = new File(tempDirPath);
        minioService.upload(file, minioPath, "127.0.0.1");
        FileUtil.deleteSneakyThrow(file);
        StrategyPavilionFileDto strategyPavilionFileDto = new StrategyPavilionFileDto();
        // The id holds the cloud id. addCloudJigSaveRings rewrites it for ring files, and addFiles
        // resolves jig files from it.
        strategyPavilionFileDto.setId(download.getTablePkValue());
        strategyPavilionFileDto.setFileName(download.getFileName());
        strategyPavilionFileDto.setType(download.getType());
        strategyPavilionFileDto.setMinioPath(minioPath);
        return strategyPavilionFileDto;
    }

    /**
     * Same cloud-to-local ring id mapping as saveRings, applied to the newly added jigs and to
     * the given file list. Unlike saveRings, ring files are kept when no ring rows are created.
     */
    private void addCloudJigSaveRings(Integer machineId, List<StrategyJigDto> newJigs, List<StrategyPavilionFileDto> strategyPavilionFileDtoList) {
        // Reloads the new jigs by cloud id to get their local ids and the jig-head lists to
        // rewrite.
        List<StrategyJig> jigs = strategyJigRepository.getByCloudIds(newJigs.stream().map(StrategyJigDto::getId).toList(), machineId);
        List<JigHeadRetentionRing> jigHeadRetentionRinglist = new ArrayList<>();
        for (StrategyJig jig : jigs) {
            for (JigHeadDto jigHeadDto : jig.getJigHeadList()) {
                if (ObjectUtils.isEmpty(jigHeadDto.getJigHeadRetentionRingIds())) {
                    continue;
                }
                for (Integer jigHeadRetentionRingId : jigHeadDto.getJigHeadRetentionRingIds()) {
                    JigHeadRetentionRing jigHeadRetentionRing = new JigHeadRetentionRing();
                    jigHeadRetentionRing.setMachineId(machineId);
                    jigHeadRetentionRing.setJigId(jig.getId());
                    jigHeadRetentionRing.setSort(jigHeadDto.getSort());
                    jigHeadRetentionRing.setCloudId(jigHeadRetentionRingId);
                    jigHeadRetentionRinglist.add(jigHeadRetentionRing);
                }
            }
        }
        // An empty batch is skipped. The read below still runs, but with no new rows no head has
        // ring ids for it to match.
        if (!jigHeadRetentionRinglist.isEmpty()) {
            jigHeadRetentionRingRepository.saveBatch(jigHeadRetentionRinglist);
        }
        // Reads every ring of the machine. Rows of older jigs fall under other jig-sort keys and
        // are not touched.
        List<JigHeadRetentionRing> jigHeadRetentionRings = jigHeadRetentionRingRepository.getByMachineId(machineId);
        Map<String, List<JigHeadRetentionRing>> ringMap = jigHeadRetentionRings.stream().collect(Collectors.groupingBy(e -> e.getJigId() + "-" + e.getSort()));
        for (StrategyJig jig : jigs) {
            for (JigHeadDto jigHeadDto : jig.getJigHeadList()) {
                if (ObjectUtils.isEmpty(jigHeadDto.getJigHeadRetentionRingIds())) {
                    continue;
                }
                List<JigHeadRetentionRing> ringList = ringMap.get(jig.getId() + "-" + jigHeadDto.getSort());
                // 更新传过来的id，传过来的id是云端拿过来的id
                Map<Integer, Integer> idMap = ringList.stream().collect(Collectors.toMap(JigHeadRetentionRing::getCloudId, JigHeadRetentionRing::getId));
                for (StrategyPavilionFileDto strategyPavilionFile : strategyPavilionFileDtoList) {
                    if (strategyPavilionFile.getType() == StrategyPavilionFileTypeEnum.RETENTION_RING_STL.getCode() && idMap.get(strategyPavilionFile.getId()) != null) {
                        strategyPavilionFile.setId(idMap.get(strategyPavilionFile.getId()));
                    }
                }
                List<Integer> ids = ringList.stream().map(JigHeadRetentionRing::getId).collect(Collectors.toList());
                jigHeadDto.setJigHeadRetentionRingIds(ids);
            }
            // Each new jig is written back with heads that list local ring ids.
            strategyJigRepository.updateById(jig);
        }
    }

    /**
     * Copies the shape-material and material-repair relations from the new config's jig entries
     * onto stored jigs with the same cloud id. Stored jigs the config does not name are left
     * alone.
     */
    private void updateJigRelation(UpdateStrategyReq req, StrategyMachineConfig strategyMachineConfig) {
        if (ObjectUtils.isEmpty(req.getStrategyConfig().getJigs())) {
            return;
        }
        Map<Integer, StrategyConfigJigDto> map = req.getStrategyConfig().getJigs()
                .stream().collect(Collectors.toMap(StrategyConfigJigDto::getId, t -> t));
        List<StrategyJig> jigs = strategyJigRepository.getByMachineId(strategyMachineConfig.getId());
        for (StrategyJig jig : jigs) {
            StrategyConfigJigDto strategyConfigJigDto = map.get(jig.getCloudId());
            if (strategyConfigJigDto == null) {
                continue;
            }
            strategyJigRepository.updateRelations(strategyConfigJigDto.getShapeMaterialDtos()
                    , strategyConfigJigDto.getMaterialAnRepairRelationDtos()
                    , jig.getId());
        }
    }

    /**
     * Flags machines whose remote side has a newer recent strategy, only on the DH version and
     * when online. Machines are split by strategy type, 1 or 2 (agent). Any exception is logged,
     * so getList still returns its list.
     */
    private void setIsUpdateStrategyConfigNew(List<StrategyResp> strategyList, Map<Integer, StrategyConfig> strategyConfigMap) {
        try {
            Properties config = FileConfig.getConfig();
            String version = config.getProperty(OemInfoEnum.OEM_VERSION.msg);
            if (!version.equalsIgnoreCase(OemInfoEnum.DH.msg)) {
                return;
            }
            if (!up3dService.hasNet()) {
                return;
            }
            List<StrategyListRpcReq> reqs = getStrategyListRpcReqs(strategyList, strategyConfigMap);
            if (reqs.isEmpty()) {
                return;
            }
            // 分组
            Map<Integer, List<StrategyListRpcReq>> collect = reqs.stream().collect(Collectors.groupingBy(StrategyListRpcReq::getStrategyType));
            // Type 1 requests go to strategyIsUpdate and type 2 requests to agentStrategyIsUpdate;
            // each makes its own remote calls.
            strategyIsUpdate(strategyList, strategyConfigMap, collect);
            // 代理策略
            agentStrategyIsUpdate(strategyList, strategyConfigMap, collect);
        } catch (Exception e) {
            log.error("setIsUpdateStrategyConfig:{}", e.getMessage());
        }
    }

    /**
     * One remote query per agent name, covering all machines of that agent at once.
     */
    private void agentStrategyIsUpdate(List<StrategyResp> strategyList,
                                       Map<Integer, StrategyConfig> strategyConfigMap,
                                       Map<Integer, List<StrategyListRpcReq>> collect) {
        List<StrategyListRpcReq> agentStrategyListRpcReqs = collect.get(2);
        if (ObjectUtils.isEmpty(agentStrategyListRpcReqs)) {
            return;
        }
        // 按照agentName分组
        Map<String, List<StrategyListRpcReq>> collect1 =
                agentStrategyListRpcReqs.stream().collect(Collectors.groupingBy(StrategyListRpcReq::getAgentName));
        for (Map.Entry<String, List<StrategyListRpcReq>> map : collect1.entrySet()) {
            List<Integer> machineIds = map.getValue().stream().map(StrategyListRpcReq::getMachineId).toList();
            StrategyListRpcReq req = new StrategyListRpcReq();
            req.setMachineIds(machineIds);
            req.setStrategyType(2);
            req.setAgentName(map.getKey());
            setStrategyIsUpdate(strategyList, strategyConfigMap, req);
        }
    }

    /**
     * One remote query covering every type-1 machine.
     */
    private void strategyIsUpdate(List<StrategyResp> strategyList,
                                  Map<Integer, StrategyConfig> strategyConfigMap,
                                  Map<Integer, List<StrategyListRpcReq>> collect) {
        List<StrategyListRpcReq> strategyListRpcReqs = collect.get(1);
        if (ObjectUtils.isEmpty(strategyListRpcReqs)) {
            return;
        }
        List<Integer> machineIds = strategyListRpcReqs.stream().map(StrategyListRpcReq::getMachineId).toList();
        StrategyListRpcReq req = new StrategyListRpcReq();
        req.setMachineIds(machineIds);
        req.setStrategyType(1);
        setStrategyIsUpdate(strategyList, strategyConfigMap, req);
    }

    /**
     * For each listed machine, takes the first up-to-date remote config. The machine is flagged
     * when that config's id differs from the local config's cloud id, unless judgeExceedDays(30,
     * ...) is true for its gmtOnOff. Example: remote id 15 against local cloudId 12 sets the flag;
     * 15 against 15 never does.
     */
    private void setStrategyIsUpdate(List<StrategyResp> strategyList,
                                     Map<Integer, StrategyConfig> strategyConfigMap,
                                     StrategyListRpcReq req) {
        List<StrategyConfigDto> list = getStrategyListByMachineId(req);
        if (list.isEmpty()) {
            return;
        }
        Map<Integer, List<StrategyConfigDto>> collect = list.stream().collect(Collectors.groupingBy(StrategyConfigDto::getMachineId));
        for (StrategyResp strategyResp : strategyList) {
            // Remote configs are matched by the machine's cloud id, the id sent in machineIds.
            List<StrategyConfigDto> strategyConfigDtoList = collect.get(strategyResp.getCloudId());
            if (ObjectUtils.isEmpty(strategyConfigDtoList)) {
                continue;
            }
            // Split by isUpToDate; a machine with no up-to-date entry is skipped.
            Map<Boolean, List<StrategyConfigDto>> strategyUpToDateMap = strategyConfigDtoList.stream().collect(Collectors.groupingBy(StrategyConfigDto::getIsUpToDate));
            List<StrategyConfigDto> strategyConfigUpToDateList = strategyUpToDateMap.get(true);
            if (ObjectUtils.isEmpty(strategyConfigUpToDateList)) {
                continue;
            }
            // 存在最新的策略
            StrategyConfigDto first = strategyConfigUpToDateList.getFirst();
            // 最新策略的上架时间超过30天
            if (DateUtil.judgeExceedDays(30, first.getGmtOnOff())) {
                continue;
            }
            StrategyConfig strategyConfig = strategyConfigMap.get(strategyResp.getId());
            // Objects.equals tolerates a null id on either side.
            if (!Objects.equals(first.getId(), strategyConfig.getCloudId())) {
                strategyResp.setIsUpdateStrategyConfig(Boolean.TRUE);
            }
        }
    }

    @NotNull
    private static List<StrategyListRpcReq> getStrategyListRpcReqs(List<StrategyResp> strategyList, Map<Integer, StrategyConfig> strategyConfigMap) {
        List<StrategyListRpcReq> reqs = new ArrayList<>();
        for (StrategyResp strategyResp : strategyList) {
            StrategyConfig strategyConfig = strategyConfigMap.get(strategyResp.getId());
            // 跳过通过下载码获取的策略
            if (strategyConfig.getDownloadCode() != null) {
                continue;
            }
            StrategyListRpcReq req = new StrategyListRpcReq();
            req.setMachineId(strategyResp.getCloudId());
            req.setStrategyType(1);
            if (strategyConfig.getIsAgentStrategy() && !ObjectUtils.isEmpty(strategyConfig.getAgentName())) {
                req.setAgentName(strategyConfig.getAgentName());
                req.setStrategyType(2);
            }
            reqs.add(req);
        }
        return reqs;
    }

    /**
     * For each local machine whose version differs from the remote one, writes the remote machine
     * info to a temp file and uploads it to the <type>.json object path. It then replaces the
     * MACHINE_INFO row with one pointing there and stores the remote version. Equal versions are
     * skipped.
     */
    private void updateMachineInfo(List<StrategyMachineConfig> list,
                                   Map<String, StrategyMachineResp> machineRespMap) {
        for (StrategyMachineConfig strategyMachineConfig : list) {
            StrategyMachineResp strategyMachineResp = machineRespMap.get(strategyMachineConfig.getType());
            // Versions are compared with equals, called on the remote value.
            if (strategyMachineResp.getVersion().equals(strategyMachineConfig.getVersion())) {
                continue;
            }
            // The cloud name has no version, so each update targets the same object path, e.g.
            // X1.json.
            String fileName = getMachineInfoCloudFileName(strategyMachineConfig.getType());
            String machineCloudPath = cloudPathService.getStrategyMachineCloudPath(strategyMachineConfig.getType(),
                    fileName, StrategyPavilionFileTypeEnum.MACHINE_INFO.getCode());
            StrategyMachineDownloadDto data =
                    rpcCamStrategyService.getStrategyDownloadsByMachineId(strategyMachineConfig.getCloudId()).getData();
            String tempDirPath = System.getProperty("java.io.tmpdir") + File.separator + UUID.fastUUID().toString(true) + fileName;
            // The machine info is written in its toString() form.
            FileUtil.writeFile(tempDirPath, data.getMachineInfo().toString());
            File file = new File(tempDirPath);
            minioService.upload(file, machineCloudPath, "127.0.0.1");
            FileUtil.deleteSneakyThrow(file);
            // 修改策略文件表
            StrategyPavilionFile machineInfo =
                    strategyPavilionFileRepository.getByTablePkValue(StrategyPavilionFileTypeEnum.MACHINE_INFO, strategyMachineConfig.getId());
            StrategyPavilionFile newMachineInfo = BeanCopierUtil.copy(machineInfo, StrategyPavilionFile.class);
            newMachineInfo.setId(null);
            // 修改路径
            newMachineInfo.setMinioPath(machineCloudPath);
            newMachineInfo.setGmtCreate(DateUtil.nowByStamp());
            // The copy is made before the old row is deleted. A cleared id and a new creation time
            // turn it into the replacement row.
            strategyPavilionFileRepository.deleteById(machineInfo.getId());
            strategyPavilionFileRepository.save(newMachineInfo);
            strategyMachineConfigRepository.updateVersion(strategyMachineConfig.getId(), strategyMachineResp.getVersion());
        }
    }

    /**
     * Adds to a CAM order's list the picture, machine JSON, strategy zip, and all jig and ring
     * files of every other machine, each under its own machine directory.
     */
    public List<LocalFileDto> camStrategyAllDownloadFiles(String workspace,
                                                          CamStrategyDownloadFilesDto camStrategyDownloadFiles) {
        // A new list is built, so the descriptor's own list is not changed.
        List<LocalFileDto> localFiles = new ArrayList<>(camStrategyDownloadFiles.getLocalFiles());
        List<StrategyMachineConfig> allList = strategyMachineConfigRepository.getListIgnoreId(camStrategyDownloadFiles.getStrategyMachineId());
        for (StrategyMachineConfig strategyMachineConfig : allList) {
            String path = PathUtil.getStrategyLocalPath(workspace,
                    strategyMachineConfig.getSupplierName(),
                    strategyMachineConfig.getType(),
                    strategyMachineConfig.getId());
            StrategyConfig strategyConfig = strategyConfigRepository.getByMachineId(strategyMachineConfig.getId());
            // 机头图
            StrategyPavilionFile machinePic = strategyPavilionFileRepository.getByTablePkValue(StrategyPavilionFileTypeEnum.MACHINE_PIC, strategyMachineConfig.getId());
            localFiles.add(getLocalFileDto(machinePic, path + machinePic.getFileName()));
            // 机器配置
            StrategyPavilionFile machineInfo = strategyPavilionFileRepository.getByTablePkValue(StrategyPavilionFileTypeEnum.MACHINE_INFO, strategyMachineConfig.getId());
            String machineJsonName = strategyMachineConfig.getType() + "-" + strategyMachineConfig.getVersion() + ".json";
            localFiles.add(getLocalFileDto(machineInfo, path + machineJsonName));
            // 策略
            StrategyPavilionFile strategyConfigZip =
                    strategyPavilionFileRepository.getByTablePkValue(StrategyPavilionFileTypeEnum.STRATEGY, strategyConfig.getId());
            LocalFileDto strategyConfigLocalFile = getLocalFileDto(strategyConfigZip,
                    path + getStrategyLocalFileName(strategyMachineConfig.getType(), strategyConfig.getVersion()));
            localFiles.add(strategyConfigLocalFile);
            String jigPath = PathUtil.getStrategyJigLocalPath(workspace,
                    strategyMachineConfig.getSupplierName(),
                    strategyMachineConfig.getType(),
                    strategyMachineConfig.getId());
            // Every other machine gets all of its jigs and rings listed.
            downloadJigInfo(strategyMachineConfig, localFiles, jigPath);
        }
        // Drops the nulls that getLocalFileDto returns for missing rows.
        localFiles.removeIf(Objects::isNull);
        return localFiles;
    }

    /**
     * Groups jigs by each distinct material and shape they accept, with adjusted repair types and
     * the material's icon.
     */
    private List<StrategyMaterialJigDto> getMaterialJigs(List<StrategyMachineShapeMaterialResp.Jigs> jigs
            , Map<String, List<MaterialClassDto>> materialIconMap) {
        List<StrategyMaterialJigDto> materialJigs = new ArrayList<>();
        for (StrategyMachineShapeMaterialResp.Jigs jig : jigs) {
            List<ShapeMaterialDto> shapeMaterials = jig.getShapeMaterialDtos();
            for (ShapeMaterialDto shapeMaterial : shapeMaterials) {
                for (String material : shapeMaterial.getMaterials()) {
                    // One entry per material of each shape entry of each jig, before grouping.
                    StrategyMaterialJigDto strategyMaterialJig = new StrategyMaterialJigDto();
                    strategyMaterialJig.setMaterial(material);
                    strategyMaterialJig.setShape(shapeMaterial.getShape());
                    materialJigs.add(strategyMaterialJig);
                }
            }
        }
        // 根据material和shape分组
        Map<String, List<StrategyMaterialJigDto>> mJmap =
                materialJigs.stream().collect(
                        Collectors.groupingBy(
                                e -> e.getMaterial() + "@@" + e.getShape()));
        List<StrategyMaterialJigDto> materialJigNews = new ArrayList<>();
        for (Map.Entry<String, List<StrategyMaterialJigDto>> mj : mJmap.entrySet()) {
            // Keys are material@@shape, e.g. Zirconia@@1, which splits back into material Zirconia
            // and shape 1. Each distinct pair becomes one entry.
            String[] split = mj.getKey().split("@@");
            StrategyMaterialJigDto strategyMaterialJig = new StrategyMaterialJigDto();
            strategyMaterialJig.setMaterial(split[0]);
            strategyMaterialJig.setShape(Integer.parseInt(split[1]));
            materialJigNews.add(strategyMaterialJig);
        }
        // 填充对应material和形状的夹具
        for (StrategyMaterialJigDto materialJigNew : materialJigNews) {
            List<StrategyMaterialJigDto.JigDto> jigDtoList = new ArrayList<>();
            for (StrategyMachineShapeMaterialResp.Jigs jig : jigs) {
                // Maps material name to relation for this jig. A material listed twice makes toMap
                // throw.
                Map<String, MaterialAnRepairRelationDto> collect =
                        jig.getMaterialAnRepairs()
                                .stream().collect(
                                        Collectors.toMap(
                                                MaterialAnRepairRelationDto::getMaterialType, t -> t));
                for (ShapeMaterialDto shapeMaterialDto : jig.getShapeMaterialDtos()) {
                    if (Objects.equals(shapeMaterialDto.getShape(), materialJigNew.getShape())
                            && shapeMaterialDto.getMaterials().contains(materialJigNew.getMaterial())) {
                        StrategyMaterialJigDto.JigDto jigDto = new StrategyMaterialJigDto.JigDto();
                        jigDto.setId(jig.getId());
                        jigDto.setName(jig.getName());
                        jigDto.setImage(jig.getImage());
                        // The repair list from the relation is changed in place by the edits
                        // below. For example, [Inlay, Bridge] becomes [Inlay, Onlay, CrownBridge].
                        List<String> repairTypes = collect.get(materialJigNew.getMaterial()).getRepairTypes();
                        // 含Inlay时补充Onlay
                        if (repairTypes.contains("Inlay") && !repairTypes.contains("Onlay")) {
                            repairTypes.add("Onlay");
                        }
                        if (repairTypes.contains("Bridge")) {
                            repairTypes.remove("Bridge");
                            repairTypes.add("CrownBridge");
                        }
                        jigDto.setRepairTypes(repairTypes);
                        jigDtoList.add(jigDto);
                    }
                }
            }
            materialJigNew.setJigList(jigDtoList);
            String key = materialJigNew.getMaterial() + "=" + materialJigNew.getShape();
            // material+"=" + shapeType
            if (materialJigNew.getMaterial().equalsIgnoreCase("WAX")) {
                key = "Wax" + "=" + materialJigNew.getShape();
            }
            List<MaterialClassDto> materials = materialIconMap.get(key);
            materialJigNew.setIcon(materials.getFirst().getIcon());
        }
        return materialJigNews;
    }

    /**
     * Runs setJigs over each jig and returns the accepted ones in jig order; a jig can appear more
     * than once.
     */
    public List<StrategyMachineShapeMaterialResp.Jigs> judgeMachineShapeAndMaterial(
            List<StrategyJig> strategyJigList,
            Integer embTypeCode,
            String materialName,
            Map<String, List<MaterialClassDto>> materialIconMap,
            Integer type) {
        List<StrategyMachineShapeMaterialResp.Jigs> jigs = new ArrayList<>();
        for (StrategyJig strategyJig : strategyJigList) {
            setJigs(embTypeCode, materialName, strategyJig, jigs, materialIconMap, type);
        }
        return jigs;
    }

    /**
     * Type 1, or both filters null, accepts the jig once. Otherwise it is added for each shape
     * entry whose shape equals embTypeCode and one of whose materials matches materialName.
     */
    private void setJigs(
            Integer embTypeCode,
            String materialName,
            StrategyJig strategyJig,
            List<StrategyMachineShapeMaterialResp.Jigs> jigs,
            Map<String, List<MaterialClassDto>> materialIconMap,
            Integer type) {
        // The type and null-filter checks sit inside the loop, so a jig with no shape entries is
        // never added, even for type 1.
        for (ShapeMaterialDto shapeMaterialDto : strategyJig.getShapeMaterialDtos()) {
            // type为1时不做筛选，拿所有的夹具
            if (type == 1) {
                jigs.add(getJig(strategyJig, materialIconMap));
                return;
            }
            // 如果两个条件都为空就展示所有的
            if (embTypeCode == null && materialName == null) {
                jigs.add(getJig(strategyJig, materialIconMap));
                return;
            }
            if (Objects.equals(shapeMaterialDto.getShape(), embTypeCode)) {
                // A null materialName matches nothing, because equalsIgnoreCase(null) is false.
                if (judgeShapeMaterial(shapeMaterialDto.getMaterials(), materialName)) {
                    jigs.add(getJig(strategyJig, materialIconMap));
                }
            }
        }
    }

    /**
     * A case-insensitive membership test; an empty list gives false.
     */
    private Boolean judgeShapeMaterial(List<String> materials, String materialName) {
        for (String material : materials) {
            if (material.equalsIgnoreCase(materialName)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Copies a stored jig into the response form, adds a picture path, and builds material-repair
     * entries with icons. Each entry takes the shape of the jig's first shape entry, and entries
     * with no matching icon are dropped.
     */
    private StrategyMachineShapeMaterialResp.Jigs getJig(StrategyJig strategyJig,
                                                         Map<String, List<MaterialClassDto>> materialIconMap) {
        StrategyMachineShapeMaterialResp.Jigs jig = new StrategyMachineShapeMaterialResp.Jigs();
        jig.setCloudId(strategyJig.getCloudId());
        jig.setId(strategyJig.getId());
        jig.setName(strategyJig.getName());
        jig.setJigHeadCount(strategyJig.getJigHeadCount());
        jig.setJigHeadList(strategyJig.getJigHeadList());
        jig.setShapeMaterialDtos(strategyJig.getShapeMaterialDtos());
        jig.setMaterialAnRepairRelationDtos(strategyJig.getMaterialAnRepairRelationDtos());
        jig.setDescription(strategyJig.getDescription());
        jig.setJigX(strategyJig.getJigX());
        jig.setJigY(strategyJig.getJigY());
        jig.setJigZ(strategyJig.getJigZ());
        jig.setType(strategyJig.getType());
        List<MaterialAnRepairDto> materialAnRepairs = BeanCopierUtil.copyList(strategyJig.getMaterialAnRepairRelationDtos(),
                MaterialAnRepairDto.class);
        List<MaterialAnRepairDto> materialAnRepairNews = new ArrayList<>();
        for (MaterialAnRepairDto materialAnRepair : materialAnRepairs) {
            materialAnRepair.setShape(jig.getShapeMaterialDtos().getFirst().getShape());
            List<String> repairTypes = materialAnRepair.getRepairTypes();
            materialAnRepair.setRepairTypes(repairTypes);
            // Key example: Zirconia with shape 2 gives Zirconia=2.
            String key = materialAnRepair.getMaterialType() + "=" + materialAnRepair.getShape();
            if (materialAnRepair.getMaterialType().equalsIgnoreCase("WAX")) {
                key = "Wax" + "=" + materialAnRepair.getShape();
            }
            List<MaterialClassDto> materials = materialIconMap.get(key);
            if (ObjectUtils.isEmpty(materials)) {
                continue;
            }
            materialAnRepair.setIcon(materials.getFirst().getIcon());
            materialAnRepairNews.add(materialAnRepair);
        }
        jig.setMaterialAnRepairs(materialAnRepairNews);
        StrategyPavilionFile jigPic = strategyPavilionFileRepository.getByTablePkValue(StrategyPavilionFileTypeEnum.JIG_PIC, strategyJig.getId());
        // The image is the object path of the jig's JIG_PIC row.
        jig.setImage(jigPic.getMinioPath());
        return jig;
    }

    /**
     * Strategy zip name: X1 and 2.0 give X1_2.0.zip.
     */
    private String getStrategyLocalFileName(String machineType, String strategyVersion) {
        return machineType + "_" + strategyVersion + ".zip";
    }

    /**
     * Cloud machine info name, e.g. X1.json; it carries no version.
     */
    private String getMachineInfoCloudFileName(String machineType) {
        return machineType + ".json";
    }

    /**
     * Local machine info name: X1 and 3 give X1-3.json.
     */
    private String getMachineInfoLocalFileName(String machineType, String version) {
        return machineType + "-" + version + ".json";
    }

    /**
     * Builds a download descriptor for a stored file row, carrying its md5, row id, type and
     * object path. A null row gives null, which callers either keep as a list entry or drop later.
     */
    private LocalFileDto getLocalFileDto(StrategyPavilionFile file,
                                         String localPath) {
        if (file == null) {
            return null;
        }
        LocalFileDto localFile = new LocalFileDto();
        localFile.setMd5(file.getMd5());
        localFile.setStrategyPavilionFileId(file.getId());
        localFile.setStrategyPavilionFileType(file.getType());
        localFile.setOssPath(file.getMinioPath());
        localFile.setLocalPath(localPath);
        localFile.setTransType("download");
        localFile.setMaxTry(LocalFileUtil.MAX_TRY);
        localFile.setDisplay(LocalFileUtil.DISPLAY_NO);
        localFile.setNeedZip(LocalFileUtil.NEED_ZIP_NO);
        localFile.setBucket(minioConfig.getBucket());
        return localFile;
    }

    /**
     * Keeps jigs whose embTypes contain the code. When any remain, they replace the machine's jig
     * list and true is returned; otherwise the list is left as it was.
     */
    private Boolean judgeEmbType(StrategyMachineResp strategyMachineResp, int embTypeCode) {
        // 获取jigs
        List<StrategyJigDto> jigs = new ArrayList<>();
        for (StrategyJigDto jig : strategyMachineResp.getJigs()) {
            if (jig.getEmbTypes().contains(embTypeCode)) {
                jigs.add(jig);
            }
        }
        if (!jigs.isEmpty()) {
            strategyMachineResp.setJigs(jigs);
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Collects the jigIds of all machines into one lookup; a machine's ids are local after
     * updateJigIds.
     */
    private List<StrategyJig> getStrategyJigsByMachines(List<StrategyMachineConfig> list) {
        List<Integer> jigIds = new ArrayList<>();
        for (StrategyMachineConfig strategyMachineConfig : list) {
            jigIds.addAll(strategyMachineConfig.getJigIds());
        }
        return strategyJigRepository.getByIds(jigIds);
    }

    /**
     * Turns file DTOs into new rows linked by type. Machine files link to machineId, strategy zips
     * to strategyConfigId, ring STLs to the DTO id, and jig files to the stored jig on this
     * machine whose cloud id equals the DTO id. Jig files with no such jig are skipped, and
     * nothing is saved for an empty result.
     */
    private void addFiles(List<StrategyPavilionFileDto> strategyPavilionFileDtoList, Integer machineId,
                          Integer strategyConfigId) {
        List<StrategyPavilionFile> strategyPavilionFiles = new ArrayList<>();
        for (StrategyPavilionFileDto strategyPavilionFile : strategyPavilionFileDtoList) {
            StrategyPavilionFile strategyPavilionFileNew = BeanCopierUtil.copy(strategyPavilionFile, StrategyPavilionFile.class);
            // Row ids are always generated; the DTO id only serves to find the linked record.
            strategyPavilionFileNew.setId(null);
            strategyPavilionFileNew.setTablePk("id");
            strategyPavilionFileNew.setGmtCreate(DateUtil.nowByStamp());
            strategyPavilionFileNew.setIsDelete(Boolean.FALSE);
            if (StrategyPavilionFileTypeEnum.machineCodes().contains(strategyPavilionFile.getType())) {
                // Machine pictures and machine info share the MACHINE_PIC table name.
                strategyPavilionFileNew.setTableName(StrategyPavilionFileTypeEnum.MACHINE_PIC.getTableName());
                strategyPavilionFileNew.setTablePkValue(machineId);
            }
            if (strategyPavilionFile.getType() == StrategyPavilionFileTypeEnum.STRATEGY.getCode()) {
                strategyPavilionFileNew.setTableName(StrategyPavilionFileTypeEnum.STRATEGY.getTableName());
                strategyPavilionFileNew.setTablePkValue(strategyConfigId);
            }
            if (strategyPavilionFile.getType() == StrategyPavilionFileTypeEnum.RETENTION_RING_STL.getCode()) {
                strategyPavilionFileNew.setTableName(StrategyPavilionFileTypeEnum.RETENTION_RING_STL.getTableName());
                // Ring rows use the DTO id as it is, so callers must have switched it to the local
                // ring id first, as saveRings and addCloudJigSaveRings do.
                strategyPavilionFileNew.setTablePkValue(strategyPavilionFile.getId());
            }
            if (StrategyPavilionFileTypeEnum.jigCodes().contains(strategyPavilionFile.getType())) {
                strategyPavilionFileNew.setTableName(StrategyPavilionFileTypeEnum.JIG_PIC.getTableName());
                // Jig file DTO ids are cloud jig ids, so the jig must already be stored for this
                // machine.
                StrategyJig byCloudId = strategyJigRepository.getByCloudId(strategyPavilionFile.getId(), machineId);
                if (byCloudId == null) {
                    continue;
                }
                strategyPavilionFileNew.setTablePkValue(byCloudId.getId());
            }
            strategyPavilionFiles.add(strategyPavilionFileNew);
        }
        if (!strategyPavilionFiles.isEmpty()) {
            strategyPavilionFileRepository.saveBatch(strategyPavilionFiles);
        }
    }

    /**
     * Stores a config for the machine. The DTO's id becomes cloudId, the local id is left to the
     * save, and isUpdated starts false.
     */
    private StrategyConfig addStrategyConfig(StrategyConfigDto strategyConfigDto, Integer machineId) {
        StrategyConfig strategyConfig = BeanCopierUtil.copy(strategyConfigDto, StrategyConfig.class);
        strategyConfig.setId(null);
        strategyConfig.setIsUpdated(Boolean.FALSE);
        strategyConfig.setCloudId(strategyConfigDto.getId());
        strategyConfig.setMachineConfigId(machineId);
        strategyConfig.setGmtCreate(DateUtil.nowByStamp());
        strategyConfig.setGmtModified(DateUtil.nowByStamp());
        strategyConfig.setIsDelete(Boolean.FALSE);
        strategyConfigRepository.save(strategyConfig);
        return strategyConfig;
    }

    /**
     * On arrival, jigIds hold cloud ids. They are replaced by the local ids of this machine's
     * stored jigs with those cloud ids and written back. Cloud ids with no stored jig drop out,
     * and the set removes duplicates and loses order.
     */
    private void updateJigIds(StrategyMachineConfig strategyMachine) {
        List<StrategyJig> jigs = strategyJigRepository.getByCloudIds(strategyMachine.getJigIds(), strategyMachine.getId());
        Set<Integer> jidIds = jigs.stream().map(StrategyJig::getId).collect(Collectors.toSet());
        strategyMachine.setJigIds(new ArrayList<>(jidIds));
        strategyMachineConfigRepository.updateById(strategyMachine);
    }

    /**
     * Inserts one jig per DTO that has a matching config jig entry. The shape-material and
     * material-repair relations come from that entry, not from the DTO. Duplicate config ids make
     * toMap throw.
     */
    private void addJigs(List<StrategyJigDto> strategyJigDtoList, Integer machineId, List<StrategyConfigJigDto> jigs) {
        List<StrategyJig> strategyJigs = new ArrayList<>();
        Map<Integer, StrategyConfigJigDto> map = jigs.stream().collect(Collectors.toMap(StrategyConfigJigDto::getId, t -> t));
        for (StrategyJigDto strategyJig : strategyJigDtoList) {
            StrategyConfigJigDto strategyConfigJigDto = map.get(strategyJig.getId());
            if (strategyConfigJigDto == null) {
                continue;
            }
            StrategyJig strategyJigNew = BeanCopierUtil.copy(strategyJig, StrategyJig.class);
            strategyJigNew.setId(null);
            // 云端id
            strategyJigNew.setCloudId(strategyJig.getId());
            strategyJigNew.setShapeMaterialDtos(strategyConfigJigDto.getShapeMaterialDtos());
            strategyJigNew.setMaterialAnRepairRelationDtos(strategyConfigJigDto.getMaterialAnRepairRelationDtos());
            strategyJigNew.setMachineConfigId(machineId);
            strategyJigs.add(strategyJigNew);
        }
        if (!strategyJigs.isEmpty()) {
            strategyJigRepository.saveBatch(strategyJigs);
        }
    }

    /**
     * The update counterpart of addJigs for a jig already stored on the machine. It keeps the
     * local id and takes the remaining fields from the DTO and the config entry; without a config
     * entry nothing changes.
     */
    private void updateJigs(StrategyJigDto strategyJigDto, List<StrategyConfigJigDto> jigs, Integer machineId) {
        Map<Integer, StrategyConfigJigDto> map = jigs.stream().collect(Collectors.toMap(StrategyConfigJigDto::getId, t -> t));
        StrategyConfigJigDto strategyConfigJigDto = map.get(strategyJigDto.getId());
        if (strategyConfigJigDto == null) {
            return;
        }
        StrategyJig strategyJig = strategyJigRepository.getByCloudId(strategyJigDto.getId(), machineId);
        StrategyJig strategyJigNew = BeanCopierUtil.copy(strategyJigDto, StrategyJig.class);
        strategyJigNew.setId(strategyJig.getId());
        strategyJigNew.setShapeMaterialDtos(strategyConfigJigDto.getShapeMaterialDtos());
        strategyJigNew.setMaterialAnRepairRelationDtos(strategyConfigJigDto.getMaterialAnRepairRelationDtos());
        strategyJigNew.setMachineConfigId(machineId);
        strategyJigRepository.updateById(strategyJigNew);
    }

    /**
     * Stores the machine with the DTO id as its cloudId. Callers read getId() right after, so they
     * rely on save filling in the generated id.
     */
    private StrategyMachineConfig addStrategyMachineConfig(AddStrategyReq req) {
        StrategyMachineConfig strategyMachine = BeanCopierUtil.copy(req.getStrategyMachineConfig(), StrategyMachineConfig.class);
        strategyMachine.setId(null);
        strategyMachine.setCloudId(req.getStrategyMachineConfig().getId());
        strategyMachine.setGmtCreate(DateUtil.nowByStamp());
        strategyMachine.setGmtModified(DateUtil.nowByStamp());
        strategyMachine.setIsDelete(Boolean.FALSE);
        strategyMachineConfigRepository.save(strategyMachine);
        return strategyMachine;
    }
}
