/*
 * Moves files to and from Aliyun OSS using short-lived credentials fetched from RpcUp3dService on
 * every call. Each getTempSignature method returns the data of one of five remote STS calls. Each
 * upload or download method takes one of those credential sets, builds a new OSS client from its
 * key id, secret, token and endpoint, and runs a single put or get against its bucket. It then
 * shuts the client down in a finally block. Nothing is cached, so every transfer costs one remote
 * call plus one client build. A missing local file, and OSS errors during downloads, are rethrown
 * wrapped in RuntimeException.
 */
package com.prinono.dentalstation.frame.ali;

import com.aliyun.oss.ClientException;
import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.OSSException;
import com.aliyun.oss.common.auth.CredentialsProvider;
import com.aliyun.oss.common.auth.DefaultCredentialProvider;
import com.aliyun.oss.model.GetObjectRequest;
import com.aliyun.oss.model.PutObjectRequest;
import com.prinono.dentalstation.service.rpc.RpcUp3dService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * 阿里oss存储服务
 */
@Component
@Slf4j
public class AliossService {

    @Resource
    private RpcUp3dService rpcUp3dService;

    /**
     * 获取私有OSS信息（临时）
     */
    public TempSignature getTempSignaturePrivate() {
        return rpcUp3dService.aliossPrivateSts().getData();
    }

    /**
     * 获取私有OSS信息（Acc）
     */
    public TempSignature getTempSignaturePrivateAcc() {
        return rpcUp3dService.aliossPrivateAccSts().getData();
    }

    /**
     * 获取公有OSS信息（临时）
     */
    public TempSignature getTempSignaturePublic() {
        return rpcUp3dService.aliossPublicSts().getData();
    }

    /**
     * 获取公有OSS信息（Acc）
     */
    public TempSignature getTempSignaturePublicAcc() {
        return rpcUp3dService.aliossPublicAccSts().getData();
    }

    /**
     * 获取open公有OSS信息（临时，不同区域）
     */
    public TempSignatureRegion getOpenTempStsAutoRegion() {
        return rpcUp3dService.aliossOpenTempStsAutoRegion().getData();
    }

    /**
     * 上传（私有、临时）
     */
    public void upload(File file, String ossPath) {
        // Same steps as doUpload, but with the private credentials and no returned address.
        TempSignature temp = getTempSignaturePrivate();
        CredentialsProvider credentialsProvider = new DefaultCredentialProvider(temp.getAccessKeyId(), temp.getAccessKeySecret(), temp.getSecurityToken());
        OSS ossClient = new OSSClientBuilder().build(temp.getEndpoint(), credentialsProvider);
        try {
            PutObjectRequest putObjectRequest = new PutObjectRequest(temp.getBucket(), ossPath, new FileInputStream(file));
            ossClient.putObject(putObjectRequest);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } finally {
            // Runs whether or not the put succeeded, so each call releases the client it built.
            ossClient.shutdown();
        }
    }

    /**
     * 上传（公有、临时）
     */
    public String uploadPublic(File file, String ossPath) {
        TempSignature temp = getTempSignaturePublic();
        return doUpload(temp, file, ossPath);
    }

    /**
     * 上传（公有、Acc）
     */
    public String uploadPublicAcc(File file, String ossPath) {
        TempSignature temp = getTempSignaturePublicAcc();
        return doUpload(temp, file, ossPath);
    }

    /**
     * 上传（open公有、临时-不同区域）
     */
    public AliossUploadOpenResult uploadOpenAutoRegion(File file, String ossPath) {
        TempSignatureRegion temp = getOpenTempStsAutoRegion();
        // doUpload accepts a TempSignatureRegion, so it is a TempSignature subtype. The region
        // returned with the path comes from the same credential set used for the upload, so the
        // two always match.
        String path = doUpload(temp, file, ossPath);
        AliossUploadOpenResult result = new AliossUploadOpenResult();
        result.setPath(path);
        result.setRegion(temp.getRegion());
        return result;
    }

    /**
     * 下载（私有、临时）
     */
    public void download(String ossPath, File file) {
        TempSignature temp = getTempSignaturePrivate();
        doDownload(temp, ossPath, file);
    }

    /**
     * 下载重试
     */
    public void downloadRetry(String ossPath, File file, int tryCount) {
        // Credentials are fetched once, before the loop, and every attempt reuses them.
        TempSignature temp = getTempSignaturePrivate();
        Exception re = null;
        // With tryCount 3, the download is tried up to three times and returns on the first
        // success. If all three fail, it throws with the last error. With tryCount 0 or less, no
        // attempt runs and re stays null when it is thrown.
        for (int i = 0; i < tryCount; i++) {
            try {
                doDownload(temp, ossPath, file);
                return;
            } catch (Exception e) {
                // Only the last failure is kept; earlier ones are only logged.
                re = new RuntimeException(e);
                log.error("下载第{}次失败，path: {}， e: {}", i + 1, ossPath, e.getMessage());
            }
        }

        log.info("文件{}重试{}次后失败：", ossPath, tryCount, re);
        throw new RuntimeException(re);
    }

    /**
     * 下载（私有、Acc）
     */
    public void downloadAcc(String ossPath, File file) {
        TempSignature temp = getTempSignaturePrivateAcc();
        doDownload(temp, ossPath, file);
    }

    private void doDownload(TempSignature temp, String ossPath, File file) {
        CredentialsProvider credentialsProvider = new DefaultCredentialProvider(temp.getAccessKeyId(), temp.getAccessKeySecret(), temp.getSecurityToken());
        OSS ossClient = new OSSClientBuilder().build(temp.getEndpoint(), credentialsProvider);
        try {
            // The SDK writes the object straight into the given file.
            ossClient.getObject(new GetObjectRequest(temp.getBucket(), ossPath), file);
        } catch (OSSException | ClientException e) {
            throw new RuntimeException(e);
        } finally {
            if (ossClient != null) {
                ossClient.shutdown();
            }
        }
    }

    private String doUpload(TempSignature temp, File file, String ossPath) {
        CredentialsProvider credentialsProvider = new DefaultCredentialProvider(temp.getAccessKeyId(), temp.getAccessKeySecret(), temp.getSecurityToken());
        OSS ossClient = new OSSClientBuilder().build(temp.getEndpoint(), credentialsProvider);
        try {
            PutObjectRequest putObjectRequest = new PutObjectRequest(temp.getBucket(), ossPath, new FileInputStream(file));
            ossClient.putObject(putObjectRequest);
            // The address is assembled as text: https, then the bucket, a dot, the endpoint, a
            // slash and ossPath. For example, bucket b, endpoint e and path a/x give host b.e and
            // path a/x.
            return "https://" + temp.getBucket() + "." + temp.getEndpoint() + "/" + ossPath;
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } finally {
            ossClient.shutdown();
        }
    }
}
