/*
 * Declares the operations a service must provide for the toolbox flows. These cover starting
 * mesh-editing (ME) runs and the viewer, and fetching the preprocessing, repair and split
 * parameter files. They also cover downloading and generating margin lines and recording generated
 * base and gum model STL files. Uploads come in pairs: one method returns a cloud storage path
 * string for an order number and file name, and a matching method takes the completion request
 * once the file has been uploaded. Cloud download methods return lists of LocalFileDto.
 */
package com.prinono.dentalstation.service;

import com.prinono.dentalstation.entity.dto.LocalFileDto;
import com.prinono.dentalstation.entity.dto.SoftWareDetailDto;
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

import java.util.List;

public interface AppboxService {

    /**
     * 启动ME流程
     */
    StartMERes startME(StartMEReq req);

    /**
     * 根据云端下载ME数据
     */
    List<LocalFileDto> startMeDownload(AppboxStartDownloadReq req);

    /**
     *  获取ME预处理参数文件下载
     */
    AppboxStartMEDownloadRes startMEDownloadV2(AppboxStartMEDownloadReq req);

    /**
     * 启动界面浏览器
     */
    StartUpViewerRes startUpViewer(StartUpViewerReq req);

    /**
     * ME修复获取修复文件
     */
    AppboxStartMERepairDownloadRes startMERepairDownload(AppboxStartMEDownloadReq req);

    /**
     * meshsplit获取预处理参数文件下载
     */
    AppboxStartMESplitDownloadRes startMESplitDownload(AppboxStartMEDownloadReq req);

    /**
     * 根据云端下载边缘线数据
     */
    List<LocalFileDto> startMarginLineDownload(StartMarginLineDownloadReq req);

    /**
     * 启动自动边缘线流程
     */
    @Deprecated
    StartMarginLineRes startMarginLine(StartMarginLineReq req);

    /**
     * Margin line generation that returns its result as a GenMarginLineRes, next to the deprecated
     * startMarginLine, which returns a StartMarginLineRes.
     */
    GenMarginLineRes genMarginLine(GenMarginLineReq req);

    /**
     * 处理上传边缘线
     */
    void uploadMarginLine(UploadMarginLineReq req);

    /**
     * 根据id获取软件数据
     * @param id 软件数据id
     * @return 返回的数据文件
     */
    SoftWareDetailDto getSoftwareInfo(Long id);

    /**
     * 获取 GenBaseModel STL 上传到云端minio路径
     */
    String uploadGenBaseModelCloudPath(String orderNumber, String fileName);

    /**
     * 处理生成 GenBaseModel STL 结果
     */
    void uploadGenBaseModel(GenBaseModelUploadReq req);


    /**
     * 获取牙龈模型上传到云端的路径
     */
    String uploadGumModelCloudPath(String orderNumber, String fileName);

    /**
     * 处理牙龈模型生成完成
     */
    void uploadGumModel(GumModelUploadReq req);

    /**
     * 删除订单的牙龈模型
     * @param orderNumber 订单号
     */
    void deleteGumModel(String orderNumber);

}
