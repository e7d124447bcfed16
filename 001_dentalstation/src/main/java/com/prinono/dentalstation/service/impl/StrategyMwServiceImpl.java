/*
 * Imports machine strategy packs into storage and serves the stored machine list with browsable
 * links. initOemInfo runs only when the configured OEM version matches the MW value. Each
 * subfolder of the strategyPacks directory holds an init.json that describes a machine with its
 * jigs and files. The code uploads those files to MinIO, writes the resulting object paths back
 * into the machine record and saves or updates it by machine type. It then deletes the whole packs
 * directory. getStrategyMachineMws later prefixes those stored object paths with a URL built from
 * the local IP, the MinIO port and the bucket.
 */
package com.prinono.dentalstation.service.impl;

import com.alibaba.fastjson.JSON;
import com.prinono.dentalstation.entity.dto.strategy.StrategyJigMwDto;
import com.prinono.dentalstation.entity.dto.strategy.StrategyPavilionFileDto;
import com.prinono.dentalstation.entity.entity.mongo.strategy.StrategyMachineMw;
import com.prinono.dentalstation.entity.entity.mongo.strategy.StrategyPavilionFile;
import com.prinono.dentalstation.entity.enums.OemInfoEnum;
import com.prinono.dentalstation.entity.enums.StrategyPavilionFileTypeEnum;
import com.prinono.dentalstation.frame.config.MinioConfig;
import com.prinono.dentalstation.frame.fileconfig.FileConfig;
import com.prinono.dentalstation.frame.minio.MinioService;
import com.prinono.dentalstation.frame.model.SecurityContext;
import com.prinono.dentalstation.repository.StrategyMwRepository;
import com.prinono.dentalstation.repository.StrategyPavilionFileRepository;
import com.prinono.dentalstation.service.CloudPathService;
import com.prinono.dentalstation.service.StrategyMwService;
import com.prinono.dentalstation.util.FileUtil;
import com.prinono.dentalstation.util.ResourceUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class StrategyMwServiceImpl implements StrategyMwService {
    @Autowired
    private StrategyMwRepository strategyMwRepository;
    @Autowired
    private MinioService minioService;
    @Autowired
    private CloudPathService cloudPathService;
    @Autowired
    private MinioConfig minioConfig;
    @Autowired
    private StrategyPavilionFileRepository strategyPavilionFileRepository;

    @Override
    public List<StrategyMachineMw> getStrategyMachineMws() {
        String  min ="http://" + SecurityContext.getLocalIP() + ":" +minioConfig.getPort()+"/"+ minioConfig.getBucket() + "/";
        List<StrategyMachineMw> list = strategyMwRepository.list();
        for (StrategyMachineMw strategyMachineMw : list) {
            // Only the objects returned from list() are changed here, and the repository is never
            // called to write them back.
            strategyMachineMw.setImg(min+strategyMachineMw.getImg());
            for (StrategyJigMwDto jig : strategyMachineMw.getJigs()) {
                jig.setStlPath(min+jig.getStlPath());
                jig.setPath(min+jig.getPath());
            }
        }

        return list;
    }

    @Override
    public void initOemInfo() {
        Properties config = FileConfig.getConfig();
        String version = (String) config.getProperty(OemInfoEnum.OEM_VERSION.msg);
        // Any other OEM version leaves both the database and the packs directory untouched.
        if(!version.equalsIgnoreCase(OemInfoEnum.MW.msg)){
            return;
        }
        List<StrategyMachineMw> list = strategyMwRepository.list();
        Map<String, StrategyMachineMw> collect = null;
        // Existing machines are keyed by type, so each pack replaces the stored machine of the
        // same type. If two stored records share a type, toMap throws IllegalStateException. With
        // no stored records, collect stays null and every pack is saved as new.
        if(!list.isEmpty()){
            collect = list.stream().collect(Collectors.toMap(StrategyMachineMw::getType,  t -> t));
        }

        String strategyPacksPath = ResourceUtils.getOuterFilePath("strategyPacks");
        File strategyPacks = new File(strategyPacksPath);
        File[] files = strategyPacks.listFiles();
        // listFiles returns null when the directory is missing. Both the null case and the empty
        // case return before the directory is deleted.
        if(ObjectUtils.isEmpty(files)){
            return;
        }
        for (File file : files) {

            log.info("执行文件："+file.getAbsolutePath());
            // Only subdirectories are packs, and plain files at the top level are skipped.
            if(!file.isFile()){

                File[] listFiles = file.listFiles();
                if(ObjectUtils.isEmpty(listFiles)){
                    continue;
                }

                StrategyMachineMw strategyMachineMw = getStrategyMachineMw(listFiles);
                // A pack without a readable init.json is skipped, but it is still removed with the
                // directory at the end.
                if(strategyMachineMw == null){
                    continue;
                }
                String modelType = strategyMachineMw.getType();
                Map<Integer, List<StrategyPavilionFileDto>> fileTypeMap = strategyMachineMw.getStrategyPavilionFiles().stream().
                        collect(Collectors.groupingBy(StrategyPavilionFileDto::getType));

                List<StrategyPavilionFileDto> strategyPavilionFiles = new ArrayList<>();
                for (Map.Entry<Integer, List<StrategyPavilionFileDto>> pavilionFile : fileTypeMap.entrySet()) {
                    for (StrategyPavilionFileDto strategyPavilionFileDto : pavilionFile.getValue()) {

                        // The cloud path depends on the machine type, the file name and the file
                        // type code, so two packs of the same type write to the same objects.
                        String machineCloudPath = cloudPathService.getStrategyMachineCloudPath(modelType, strategyPavilionFileDto.
                                getFileName(), pavilionFile.getKey());
                        String localPath = file.getAbsolutePath() + File.separator +strategyPavilionFileDto.getFileName();
                        // Jig files sit in a jig subfolder of the pack, and every other file type
                        // sits in the pack root.
                        if(StrategyPavilionFileTypeEnum.jigCodes().contains(pavilionFile.getKey())){
                            localPath = file.getAbsolutePath() + File.separator +"jig"+ File.separator
                                    +strategyPavilionFileDto.getFileName();
                        }
                        minioService.upload(new File(localPath),machineCloudPath, "127.0.0.1");
                        strategyPavilionFileDto.setMinioPath(machineCloudPath);
                        strategyPavilionFiles.add(strategyPavilionFileDto);
                    }
                }

                // Keys are "id-type". For example, a jig with id j1 and the JIG_STL code maps to
                // its uploaded path under "j1-" plus that code. A duplicate id and type pair makes
                // toMap throw.
                Map<String, String> map = strategyPavilionFiles.stream()
                        .collect(Collectors.toMap(e -> e.getId() + "-" + e.getType(), StrategyPavilionFileDto::getMinioPath));

                // A key with no uploaded file leaves the field null.
                strategyMachineMw.setImg(map.get(strategyMachineMw.getId() + "-" + StrategyPavilionFileTypeEnum.MACHINE_PIC.getCode()));
                strategyMachineMw.setMachineJsonMinio(map.get(strategyMachineMw.getId() + "-" + StrategyPavilionFileTypeEnum.MACHINE_INFO.getCode()));
                for (StrategyJigMwDto jig : strategyMachineMw.getJigs()) {
                    jig.setPath(map.get(jig.getId() + "-" + StrategyPavilionFileTypeEnum.JIG_PIC.getCode()));
                    jig.setStlPath(map.get(jig.getId() + "-" + StrategyPavilionFileTypeEnum.JIG_STL.getCode()));
                }
                strategyMachineMw.getStrategyConfigDto().setMinioPath(map.get(strategyMachineMw.getStrategyConfigDto().getId() + "-" +
                        StrategyPavilionFileTypeEnum.STRATEGY.getCode()));

                // For a replaced machine, the old object paths are gathered first so that files no
                // longer needed can be removed from storage.
                if(collect!=null&&collect.get(modelType)!=null){
                    StrategyMachineMw strategyMachine = collect.get(modelType);
                    List<String> ossPathList = new ArrayList<>();
                    ossPathList.add(strategyMachine.getImg());
                    ossPathList.add(strategyMachine.getMachineJsonMinio());

                    for (StrategyJigMwDto jig : strategyMachine.getJigs()) {
                        ossPathList.add(jig.getPath());
                        ossPathList.add(jig.getStlPath());
                    }
                    ossPathList.add(strategyMachine.getStrategyConfigDto().getMinioPath());

                    // Paths that still appear in StrategyPavilionFile records are kept. Only paths
                    // missing from that result are queued for asynchronous removal.
                    Map<String, List<StrategyPavilionFile>> mapByMinioPaths = strategyPavilionFileRepository.getMapByMinioPaths(ossPathList);
                    List<String> deletePathList = new ArrayList<>();

                    for (String s : ossPathList) {
                        if(mapByMinioPaths.get(s)!=null){
                            continue;
                        }else {
                            deletePathList.add(s);
                        }
                    }
                    minioService.removeAsyncSneakyThrow(deletePathList);
                    // The update uses the id read from init.json, not the id of the stored record
                    // found by type.
                    strategyMwRepository.updateById(strategyMachineMw);
                }else {
                    strategyMwRepository.save(strategyMachineMw);
                }
            }
        }
        // Packs are consumed once, and the folder is removed after all of them have been
        // processed.
        FileUtil.deleteDirPath(strategyPacksPath);
    }

    /**
     * The first entry named init.json, in any letter case, is parsed with fastjson. If reading it
     * fails, the error is logged and the search goes on through the remaining entries. The method
     * returns null when no entry parses.
     */
    private StrategyMachineMw getStrategyMachineMw(File[] files) {
        for (File  file: files) {
            if(file.getName().equalsIgnoreCase("init.json")){
                try {
                    String content = new String(Files.readAllBytes(file.toPath()));
                    return  JSON.parseObject(content, StrategyMachineMw.class);
                } catch (IOException e) {
                    log.error("initOemInfo,MW,读取文件错误");
                }
            }
        }
        return null;
    }
}
