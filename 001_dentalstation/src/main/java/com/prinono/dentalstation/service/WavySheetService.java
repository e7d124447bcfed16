/*
 * Declares wavy sheet operations: downloading sheet files as local files, resolving sheet paths
 * and CAM requests by machine and material, listing, saving, loading initial data, looking up
 * cloud paths and deleting by id.
 */
package com.prinono.dentalstation.service;

import com.prinono.dentalstation.entity.dto.LocalFileDto;
import com.prinono.dentalstation.entity.dto.WavySheetDto;
import com.prinono.dentalstation.entity.dto.WavySheetPathDto;
import com.prinono.dentalstation.entity.entity.mongo.WavySheet;
import com.prinono.dentalstation.entity.request.AddCamReq;
import com.prinono.dentalstation.entity.request.SaveWavySheetReq;
import com.prinono.dentalstation.entity.request.WavySheetDownloadReq;
import com.prinono.dentalstation.entity.response.WavySheetCloudPathRes;

import java.util.Collection;
import java.util.List;

public interface WavySheetService {
    /**
     * 根据浪板id下载浪板文件到本地
     */
    List<LocalFileDto> download(WavySheetDownloadReq req);

    /**
     * Takes the same WavySheetDownloadReq as download, and both return local files.
     */
    List<LocalFileDto> downloadById(WavySheetDownloadReq req);

    /**
     * getList by CAD系列、材料Id
     *
     * @param machineId
     * @param material
     * @return
     */
    List<WavySheetPathDto> getWavySheetPath(Integer machineId, String shape, String material);

    /**
     * Returns an AddCamReq for a machine id and a string material id.
     */
    AddCamReq getAddCamReq(Integer machineId, String materialId);

    List<WavySheetDto> getAll();

    void initData();

    /**
     * Returns an Integer id, the same id type that deleteByIds takes.
     */
    Integer save(SaveWavySheetReq req);

    WavySheetCloudPathRes getWavySheetCloudPathRes(String cloudPath);

    /**
     * Keyed by the string user material id that the material services use.
     */
    List<WavySheet> getByUserMaterialId(String userMaterialId);

    /**
     * Accepts any Collection of Integer ids.
     */
    void deleteByIds(Collection<Integer> wavySheetIds);
}
