package com.prinono.dentalstation.service;

/**
 * 云端路径构建服务。
 * <p>统一管理云端路径的拼接规则。</p>
 */
public interface CloudPathService {

    // ==================== 订单模型 ====================

    /**
     * 获取订单模型的云端/本地路径。
     * @param orderNumber 订单号
     * @param type 类型
     * @param fileName 文件名
     * @return 路径字符串
     */
    String getCloudPath(String orderNumber, String type, String fileName);

    // ==================== 场景化路径 ====================

    /**
     * 同步方案模型路径。
     */
    String getSyncCamCloudPath(String orderNumber, String minioPath);

    /**
     * 导入方案新模型云端路径。
     */
    String getImportCamCloudPath(String orderNumber, String fileName);

    /**
     * 加方案上传模型路径。
     */
    String getAddCamUploadModelCloudPath();

    /**
     * 获取新云端路径。
     */
    String getNewCloudPath(String orderNumber, String extension);

    /**
     * 出入仓新路径（构造 minioPath）。
     */
    String getExpatriateMinioPath(String orderNumber, String fileExtension);

    /**
     * 新资源库文件上传路径。
     */
    String getUpdentalMinioPath(String productCode, String fileName);

    /**
     * 出入仓云端 addModel 路径。
     */
    String getExpatriateAliossPath(String auto_cplnumber);

    /**
     * 备份云端路径。
     */
    String getBackupCloudPath(String orderNumber, String fileName);

    /**
     * 策略机云端路径。
     */
    String getStrategyMachineCloudPath(String orderNumber, String fileName, Integer strategyType);

    /**
     * 导入策略机云端路径。
     */
    String getImportStrategyMachineCloudPath(String orderNumber, String fileName, Integer strategyType);

    /**
     * 策略编辑云端路径（通用）。
     */
    String getStrategyEditorCloudPath(String orderNumber, String fileName, String strategyEditorType);

    /**
     * 本地订单导入路径。
     */
    String getLocalOrderImportPath(String orderNumber);

    /**
     * AI 在线皇冠（云端 STL/牙龈）路径。
     */
    String getOnlineAiCrownPath(String orderNumber, String fileName);

    /**
     * 义齿cad上传对象存储路径
     *
     * @param orderNumber 订单号
     * @param fileName 文件名
     */
    String getDentureCadPath(String orderNumber, String fileName);

    /**
     * 义齿cad上传对象存储路径
     * @param orderNumber 订单号
     * @param fileType 文件类型
     */
    String getDentureCadPath(String orderNumber, Integer fileType);

    /**
     * 矫治器cad上传对象存储路径
     *
     * @param orderNumber 订单号
     * @param fileName 文件名
     */
    String getWavySheetPath(String orderNumber, String fileName);
}
