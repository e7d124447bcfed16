/*
 * Computes geometric measures of a mesh model by running an external toolkit executable located
 * through the registry install path. calc writes a JSON parameter file into a fresh temp
 * directory, naming the function and listing the direction values from the model's sibling
 * extension file followed by the model path. It then runs the executable with jsonPath pointing at
 * that file. Afterwards it reads the "result" field back from the same file and splits it on
 * commas into BigDecimal values. The temp directory is deleted in every case.
 */
package com.prinono.dentalstation.service.impl;

import cn.hutool.core.io.FileUtil;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.prinono.dentalstation.service.LinkPicToolService;
import com.prinono.dentalstation.util.RegistryUtil;
import com.prinono.dentalstation.util.WinUtil;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class LinkPicToolServiceImpl implements LinkPicToolService {

    /**
     * Registry key whose InstallPath value gives the prefix for EXE_PATH.
     */
    private static final String REG_KEY = "SOFTWARE\\UP3D\\DentalStation2025";
    private static final String EXE_PATH = "\\resources\\app\\public\\dlls\\webToolkit\\bin\\MeshToolkitsApp.exe";

    @Override
    public BigDecimal[] calcAreaAndPerimeterEx(String modelPath) {
        return calc(modelPath, "calculateAreaAndPerimeter");
    }

    @Override
    public BigDecimal[] calcBoundingBox(String modelPath) {
        return calc(modelPath, "boundingBoxDim");
    }

    /**
     * Results come back in the order the tool writes them; the array length equals the number of
     * comma-separated fields.
     */
    private BigDecimal[] calc(String modelPath, String funcName) {
        // 创建临时工作空间
        File work = null;
        try {
            String exePath = getExePath();
            // A new temp directory per call keeps concurrent calls from sharing one parameter
            // file.
            work = Files.createTempDirectory("DH_parameters_" + funcName).toFile();
            File paramFile = new File(work, "parameters_" + funcName + ".json");
            writeParam(modelPath, paramFile, funcName);
            List<String> params = new ArrayList<>();
            params.add(exePath);
            params.add("jsonPath=" + paramFile.getAbsolutePath());
            // The tool is expected to write its answer into the same JSON file it read, so the
            // file is read back only after the run.
            WinUtil.run(params);
            String result = readCalculateMillAreaParam(paramFile);
            // A blank result is treated as a failed calculation and names the model path in the
            // message.
            if (!StringUtils.hasText(result)) {
                throw new RuntimeException("MeshToolkitsApp.exe计算结果失败: " + modelPath);
            }
            // For example, "12.5,30.25" becomes [12.5, 30.25]; a non-numeric field throws
            // NumberFormatException.
            String[] split = result.split(",");
            BigDecimal[] results = new BigDecimal[split.length];
            for (int i = 0; i < split.length; i++) {
                results[i] = new BigDecimal(split[i]);
            }
            return results;
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            FileUtil.del(work);
        }
    }

    private String readCalculateMillAreaParam(File paramFile) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        JsonNode jsonNode = mapper.readTree(paramFile);
        return jsonNode.get("result").asText();
    }

    private void writeParam(String modelPath, File paramFile, String funcName) throws IOException {
        Map<String, Object> param = new HashMap<>();
        param.put("fileVersion", "1.0");
        param.put("functionName", funcName);
        File modelFile = new File(modelPath);
        // The companion file has the same folder and base name as the model, with the suffix shown
        // here instead of the model's extension.
        File extendFile = new File(modelFile.getParent(), FileUtil.getPrefix(modelFile.getName()) + ".up3dExtension");
        ObjectMapper mapper = new ObjectMapper();
        JsonNode jsonNode = mapper.readTree(extendFile);
        JsonNode mainDirNode = jsonNode.get("mainDir");
        List<String> parameters = new ArrayList<>();
        // mainDir numbers are added first, in array order, as doubles; for example [0,0,1] gives
        // "0.0", "0.0", "1.0" before the model path. A missing or non-array mainDir adds nothing,
        // so only the path is passed.
        if (mainDirNode != null && mainDirNode.isArray()) {
            for (JsonNode node : mainDirNode) {
                parameters.add(node.asDouble() + "");
            }
        }
        parameters.add(modelPath);
        param.put("parameters", parameters);
        param.put("returnValue", "0");
        FileUtil.writeString(JSON.toJSONString(param), paramFile, StandardCharsets.UTF_8);
    }

    private String getExePath() {
        String prefix = RegistryUtil.readLocalMachineKey(REG_KEY, "InstallPath");
        // A blank registry value fails here, before any temp directory is created.
        if (!StringUtils.hasText(prefix)) {
            throw new RuntimeException("注册表安装目录为空");
        }
        return prefix + EXE_PATH;
    }
}
