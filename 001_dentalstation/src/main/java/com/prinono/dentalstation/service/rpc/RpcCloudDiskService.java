/*
 * Declares a Forest HTTP client for cloud disk operations: drive info and capacity, checks for
 * which NC programs or files already exist remotely, and backup creation, deletion and lookup.
 * Both existence checks post a collection of names as a JSON array and get back a string-to-string
 * map. getBackupOrder places the order number in the path itself through {orderNum}. Only
 * getPackageList carries @NoLocalToken.
 */
package com.prinono.dentalstation.service.rpc;

import com.dtflys.forest.annotation.Address;
import com.dtflys.forest.annotation.BaseRequest;
import com.dtflys.forest.annotation.Get;
import com.dtflys.forest.annotation.JSONBody;
import com.dtflys.forest.annotation.Post;
import com.dtflys.forest.annotation.Var;
import com.prinono.dentalstation.entity.dto.BackupDto;
import com.prinono.dentalstation.entity.dto.PackageDto;
import com.prinono.dentalstation.entity.request.BackupDeleteDto;
import com.prinono.dentalstation.entity.response.CloudDriveInfoRes;
import com.prinono.dentalstation.frame.forest.ForestGlobalInterceptor;
import com.prinono.dentalstation.frame.forest.NoLocalToken;
import com.prinono.dentalstation.frame.forest.Up3dAddressSource;
import com.prinono.dentalstation.frame.model.R;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Each method below goes through ForestGlobalInterceptor and is addressed through
 * Up3dAddressSource.
 */
@BaseRequest(interceptor = ForestGlobalInterceptor.class)
@Address(source = Up3dAddressSource.class)
public interface RpcCloudDiskService {

    /**
     * 获取云盘信息
     */
    @Get("/house/cloudDisk/info")
    R<CloudDriveInfoRes> getCloudDriveInfo();

    /**
     * 获取云盘容量
     */
    @Get("/house/cloudDisk/capacity")
    R<Long> getCloudDriveCapacity();


    /**
     * 判断NC加工程序是否已存在云端
     */
    @Post("/house/cloudDisk/getUploadedNc")
    R<Map<String, String>> getUploadedNc(@JSONBody Collection<String> materialNames);


    /**
     * 判断文件是否已存在云端
     */
    @Post("/house/cloudDisk/getUploadedFile")
    R<Map<String, String>> getUploadedFile(@JSONBody Collection<String> filenames);


    /**
     * 备份订单
     * @param dto 订单备份数据
     * @return
     */
    @Post("/house/cloudDisk/commonBackup")
    R<String> commonBackup(@JSONBody BackupDto dto);

    /**
     * Posts the deletion request as a JSON body, and the response payload is a string.
     */
    @Post("/house/cloudDisk/deleteBackup")
    R<String> deleteBackup(@JSONBody BackupDeleteDto backupDeleteDto);

    /**
     * 根据订单id获取订单备份相关信息
     * @param orderNum
     * @return
     */
    @Get("/house/cloudDisk/getBackupOrder/{orderNum}")
    R<BackupDto> getBackupOrder(@Var("orderNum") String orderNum);

    /**
     * 获取云中台的数据包目录列表信息
     * @return
     */
    @NoLocalToken
    @Get("/house/cloudDisk/getPackageList")
    R<List<PackageDto>> getPackageList();
}
