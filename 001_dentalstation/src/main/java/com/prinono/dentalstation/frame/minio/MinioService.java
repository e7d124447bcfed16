/*
 * Uploads, downloads and deletes objects in MinIO buckets. Calls against the configured server use
 * the shared client from MinioInstance. Uploads and downloads aimed at another host build a
 * one-off client with the configured keys. Cloud uploads use temporary credentials fetched from
 * RpcUp3dService. Library exceptions are rethrown wrapped in RuntimeException, except in the
 * asynchronous delete variants, which run remove on the shared thread pool.
 */
package com.prinono.dentalstation.frame.minio;

import com.prinono.dentalstation.frame.config.MinioConfig;
import com.prinono.dentalstation.service.rpc.RpcUp3dService;
import com.prinono.dentalstation.util.BeanCopierUtil;

import io.minio.GetObjectArgs;
import io.minio.GetObjectResponse;
import io.minio.MinioClient;
import io.minio.RemoveObjectsArgs;
import io.minio.Result;
import io.minio.UploadObjectArgs;
import io.minio.messages.DeleteError;
import io.minio.messages.DeleteObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Slf4j
@Service
public class MinioService {
    @Autowired
    private MinioConfig minioConfig;
    @Resource
    private RpcUp3dService rpcUp3dService;
    @Autowired
    private ThreadPoolExecutor threadPoolExecutor;

    public void upload(File file, String ossPath) {
        try {
            UploadObjectArgs args = UploadObjectArgs
                    .builder()
                    .bucket(minioConfig.getBucket())
                    .object(ossPath)
                    .filename(file.getAbsolutePath())
                    .build();
            MinioClient client = MinioInstance.getClient(minioConfig);
            client.uploadObject(args);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void upload(File file, String ossPath, String ip) {
        try {
            String endpoint = "http://" + ip + ":" + minioConfig.getPort();
            // The endpoint is set on the object returned by BeanCopierUtil.copy, not on the
            // injected minioConfig used by the shared client.
            MinioConfig minioConfigNew = BeanCopierUtil.copy(minioConfig, MinioConfig.class);
            minioConfigNew.setEndpoint(endpoint);
            UploadObjectArgs args = UploadObjectArgs
                    .builder()
                    .bucket(minioConfigNew.getBucket())
                    .object(ossPath)
                    .filename(file.getAbsolutePath())
                    .build();
            // 指定地址的客户端，不使用共享单例
            MinioClient client = MinioClient.builder()
                    .endpoint(minioConfigNew.getEndpoint())
                    .credentials(minioConfigNew.getAccessKey(), minioConfigNew.getSecretKey())
                    .build();
            client.uploadObject(args);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void uploadToCloud(File file, String ossPath) {
        try {
            // STS credentials and the target bucket are requested on every call; a failed RPC or a
            // null data payload surfaces as the wrapped RuntimeException.
            MinioSts sts = rpcUp3dService.minioPrivateSts().getData();
            UploadObjectArgs args = UploadObjectArgs
                    .builder()
                    .bucket(sts.getBucket())
                    .object(ossPath)
                    .filename(file.getAbsolutePath())
                    .build();
            MinioClient client = MinioInstance.getBySts(sts);
            client.uploadObject(args);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void remove(List<String> ossPathList) {
        try {
            // A null or empty list returns before anything is logged or any client is fetched.
            if (CollectionUtils.isEmpty(ossPathList)) {
                return;
            }
            log.info("本次删除文件: {}", ossPathList);
            List<DeleteObject> objectList = ossPathList.stream().map(DeleteObject::new).collect(Collectors.toList());
            RemoveObjectsArgs args = RemoveObjectsArgs
                    .builder()
                    .bucket(minioConfig.getBucket())
                    .objects(objectList)
                    .build();
            MinioClient client = MinioInstance.getClient(minioConfig);
            // 执行删除操作
            Iterable<Result<DeleteError>> results = client.removeObjects(args);
            // 输出删除结果
            boolean failed = false;
            // The iterable from removeObjects is lazy, so deletions are sent while it is iterated.
            // It yields only per-object errors, so any element means at least one object was not
            // removed.
            for (Result<DeleteError> result : results) {
                DeleteError error = result.get();
                log.info("删除(错误)结果: {} {}", error.objectName(), error.message());
                failed = true;
            }
            // Every error is logged before failing, so the log lists each object that could not be
            // deleted.
            if (failed) {
                throw new IllegalStateException("删除文件存在错误");
            }
        } catch (Exception e) {
            log.info("删除文件失败: ", e);
            // The cause is logged just above but not chained here; callers only get a message
            // naming the path list.
            throw new RuntimeException("删除文件失败, 文件列表: " + ossPathList);
        }
    }

    public void removeAsync(List<String> ossPathList) {
        // Returns once the task is queued, and any exception from remove is thrown on a pool
        // thread, never reaching the caller.
        threadPoolExecutor.execute(() -> remove(ossPathList));
    }

    public void removeAsyncSneakyThrow(List<String> ossPathList) {
        try {
            if (CollectionUtils.isEmpty(ossPathList)) {
                return;
            }
            // The try block only covers handing the task to the executor, for example a rejection;
            // failures inside remove itself are not caught here.
            removeAsync(ossPathList);
        } catch (Exception e) {
            log.info("删除文件失败：", e);
        }
    }

    public void download(String minioPath, File file) {
        MinioClient client = MinioInstance.getClient(minioConfig);
        download(client, minioPath, file);
    }

    public void download(String endpoint, String minioPath, File file) {
        // Uses the configured keys against the given endpoint and builds a new client on every
        // call instead of using the shared one.
        MinioClient client = MinioClient.builder()
                                        .endpoint(endpoint)
                                        .credentials(minioConfig.getAccessKey(), minioConfig.getSecretKey())
                                        .build();
        download(client, minioPath, file);
    }

    public void download(MinioClient minioClient, String minioPath, File file) {
        try {
            // 创建GetObjectArgs对象，指定存储桶名称和文件名
            GetObjectArgs args = GetObjectArgs.builder()
                                              .bucket(minioConfig.getBucket())
                                              .object(minioPath)
                                              .build();

            // 调用getObject方法获取对象
            try (GetObjectResponse object = minioClient.getObject(args)) {

                // REPLACE_EXISTING overwrites any file already at the target path, and
                // try-with-resources closes the response stream even when the copy fails.
                Files.copy(object, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public String getDirectUrl(String ip, String key) {
        return "http://" + ip + ":" + minioConfig.getPort() + "/" + minioConfig.getBucket() + "/" + key;
    }
}
