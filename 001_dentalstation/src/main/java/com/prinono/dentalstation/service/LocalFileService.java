/*
 * Declares file transfer between local paths and remote storage for orders. Uploads come zipped or
 * unzipped and are tagged with a task type, and there are scan and margin-line uploads for an
 * Order. Download targets cover scan models, CAM models, NC files, print files, temporary CAD
 * files and wavy sheets. Each upload and single download returns a LocalFileDto, and the batch
 * downloads return a list of them. Several downloads also take a list of OrderStoragePathConfig
 * alongside the model.
 */
package com.prinono.dentalstation.service;

import com.prinono.dentalstation.entity.dto.LocalFileDto;
import com.prinono.dentalstation.entity.entity.mongo.Order;
import com.prinono.dentalstation.entity.entity.mongo.OrderCam;
import com.prinono.dentalstation.entity.entity.mongo.OrderCamNcFile;
import com.prinono.dentalstation.entity.entity.mongo.OrderCamPrintFile;
import com.prinono.dentalstation.entity.entity.mongo.OrderModel;
import com.prinono.dentalstation.entity.entity.mongo.OrderStoragePathConfig;
import com.prinono.dentalstation.entity.enums.TaskTypeEnum;

import java.util.List;

public interface LocalFileService {

    /**
     * 对待上传的来自本地文件的文件夹做压缩包生成并上传， 也可以直接上传压缩包
     * order_id 和 excised_at 不可以同时为空
     * @param orderId   需要保存到哪个订单
     * @param excisedAt 整颌所需参数
     * @param fileName  文件名
     * @param remark    备注
     * @param filePath  文件或文件夹路径
     * @param taskType  生产流程类别
     */
    LocalFileDto generateUploadFileZip(String orderId, String excisedAt, String fileName, String remark, String filePath, String taskType,TaskTypeEnum taskTypeEnum);


    /**
     * 对代上传的来自本地文件的文件上传，不是压缩包
     */
    LocalFileDto generateUploadFileNoZip(String orderId, String excisedAt, String fileName, String remark, String filePath, String taskType,TaskTypeEnum taskTypeEnum);

    /**
     * 一般文件上传接口
     */
    LocalFileDto commonFileUpload(String filePath, String suffix);

    /**
     * 扫描原始文件上传
     */
    LocalFileDto scanUploadFile(Order order, String filePath,String suffix, String removeSuffix,String remark, TaskTypeEnum taskTypeEnum);

    /**
     * 我的订单获取上传链接
     */
    LocalFileDto meUploadFile(Order order, String fileName, String remark, String prefixPath, Integer taskType);

    /**
     * 根据牙齿信息下载《扫描原始文件》模型到本地
     */
    LocalFileDto scanDownloadFile(OrderModel orderModel, String suffix, List<OrderStoragePathConfig> configList);

    /**
     * 生成COMMON单文件下载链接
     */
    LocalFileDto commonModelDownload(String addressId, OrderModel orderModel, List<OrderStoragePathConfig> configList);

    /**
     * 自定义单模型下载链接
     */
    LocalFileDto customizePathModelDownload(String addressId, OrderModel orderModel, Order order);

    /**
     * Builds a CAD file name from the order id, tooth position, material and a result string.
     */
    String generateCadFilename(String orderId, String toothPosition, String material, String result);



    /**
     * 生成CAM生产中的模型文件下载地址
     */
    List<LocalFileDto> camModelDownloadFiles(List<OrderModel> orderModels, String filePath);

    /**
     * Single-model form of camModelDownloadFiles; it takes a prefix String instead of a file path
     * and returns one LocalFileDto.
     */
    LocalFileDto camModelDownloadFile(String prefix, OrderModel orderModel);

    /**
     * 生成CAM临时文件下载链接   如果真实文件已经存在了就不用下载了，只返回下载的目标位置
     */
    LocalFileDto camTempDownloadFile(OrderCam orderCam, String filePath);

    /**
     * NC文件下载
     */
    List<LocalFileDto> ncDownloadFile(List<OrderCamNcFile> ncFiles, String filePath, String prefix);

    /**
     * 加工模型下载
     */
    List<LocalFileDto> camPrintDownloadFile(List<OrderCamPrintFile> printFiles, String filePath, String prefix);

    /**
     * 根据文件名得到材料名称
     */
    String parseCadFilenameForMaterial(String cadFilename);

    /**
     * 上传
     */
    LocalFileDto cadModelFileUpload(String orderId, String excisedAt, String fileName, String remark, String filePath, Integer taskType);

    /**
     * Unlike cadModelFileUpload, it takes no order id or task type, only a file name and three
     * further strings.
     */
    LocalFileDto cadSimpleFileUpload(String fileName, String directUrl, String directUrl1, String toLowerCase);

    /**
     * Temporary CAD download for one OrderModel; the denture variant below takes a tooth position
     * and path configs instead of a model and file path.
     */
    LocalFileDto cadTempDownload(OrderModel orderModel, String filePath, String linkParam);

    LocalFileDto dentureCadTempDownload(String toothPosition, String linkParam, List<OrderStoragePathConfig> configList);

    /**
     * downloadMeStatus is a primitive int, so it cannot be null, unlike the boxed Integer taskType
     * that meUploadFile takes.
     */
    LocalFileDto meTempDownload(OrderModel orderModel, String prefix, int downloadMeStatus, String linkParam);

    /**
     * 这个URL直接访问得到的结果是个带code、message、data的JSON，data是文件的完整地址
     * 这种，是先调用uploadOss会返回一个ossUrl去掉前缀即可！注意这里都是用带code的全路径UrL
     */
    String getDirectUrl(String ossUrl);

    /**
     * Upload target for a margin-line file on an Order; it has the same shape as meUploadFile but
     * without the task type.
     */
    LocalFileDto marginLineUploadFile(Order order, String fileName, String remark, String prefixPath);

    /**
     * Download target for a wavy sheet found by addressId and placed under downloadPath with the
     * given prefix.
     */
    LocalFileDto wavySheetDownloadFile(String addressId, String prefix, String downloadPath);
}
