/*
 * Implements the STS service by calling the Alibaba Cloud AssumeRole API with one role and one
 * long-term key pair, both fixed at construction. getStsAssumeRoleResponse and
 * getStsAssumeRoleResponseTemp each build a new client and request on every call. ossTempSts wraps
 * the first and attaches the caller's region, endpoint and bucket to the credentials it gets back.
 * A ClientException is printed and turned into null, and only ossTempSts turns that null into an
 * exception.
 */
package com.prinono.references.alists;

import com.aliyuncs.DefaultAcsClient;
import com.aliyuncs.exceptions.ClientException;
import com.aliyuncs.http.MethodType;
import com.aliyuncs.profile.DefaultProfile;
import com.aliyuncs.profile.IClientProfile;
import com.aliyuncs.sts.model.v20150401.AssumeRoleRequest;
import com.aliyuncs.sts.model.v20150401.AssumeRoleResponse;
import com.prinono.references.alists.model.AssumeRoleResponseTemp;
import com.prinono.references.alists.model.TempOssSts;

/**
 * 阿里云 STS服务的实现
 */
public class AliyunStsServiceImpl implements AliyunStsService {

    /**
     * STS host that is mapped to the caller's region before each client is built.
     */
    private String stsEndpoint;

    /**
     * Long-term key pair that signs every AssumeRole call; the credentials that come back are
     * temporary.
     */
    private String accessKeyId;

    private String accessKeySecret;

    /**
     * Role assumed by every request, whatever the session name.
     */
    private String roleArn;

    /**
     * Stores the values as given, with no checks; a bad value surfaces only when a call is made.
     */
    public AliyunStsServiceImpl(String stsEndpoint, String accessKeyId, String accessKeySecret, String roleArn) {
        this.stsEndpoint = stsEndpoint;
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
        this.roleArn = roleArn;
    }

    /**
     * 获取Oss临时STS授权
     * <p>
     *
     * @return STS返回结果对象
     */
    @Override
    public TempOssSts ossTempSts(String roleSessionName, Long expireTime, String bucketName, String endpoint, String regionId) {
        // A null here means the SDK threw a ClientException, which has already been printed.
        AssumeRoleResponse assumeRoleResponse = getStsAssumeRoleResponse(roleSessionName, expireTime, bucketName, endpoint, regionId);
        if (assumeRoleResponse == null) {
            throw new IllegalStateException("STS AssumeRole request failed for role session " + roleSessionName);
        }
        TempOssSts tempOssSts = new TempOssSts();
        tempOssSts.setAccessKeyId(assumeRoleResponse.getCredentials().getAccessKeyId());
        tempOssSts.setAccessKeySecret(assumeRoleResponse.getCredentials().getAccessKeySecret());
        tempOssSts.setSecurityToken(assumeRoleResponse.getCredentials().getSecurityToken());
        tempOssSts.setExpiration(assumeRoleResponse.getCredentials().getExpiration());
        // Region, endpoint and bucket come from the arguments, not from the STS reply, so the
        // result pairs the credentials with their target location.
        tempOssSts.setRegionId(regionId);
        tempOssSts.setEndpoint(endpoint);
        tempOssSts.setBucket(bucketName);
        return tempOssSts;
    }

    @Override
    public AssumeRoleResponse getStsAssumeRoleResponse(String roleSessionName, Long expireTime, String bucketName, String endpoint, String regionId) {
        // A null duration becomes 3600 seconds, one hour. Any other value is passed to the service
        // unchecked.
        if (expireTime == null) {
            expireTime = 3600L;
        }
        //构造sts客户端
        DefaultProfile.addEndpoint(regionId, "Sts", this.stsEndpoint);
        // The endpoint mapping added just above goes into the SDK's static table and is added
        // again on every call. It must be there before the profile and client are built.
        IClientProfile profile = DefaultProfile.getProfile(regionId, this.accessKeyId, this.accessKeySecret);
        DefaultAcsClient client = new DefaultAcsClient(profile);

        //构造sts请求
        final AssumeRoleRequest request = new AssumeRoleRequest();
        request.setSysMethod(MethodType.POST);
        request.setRoleArn(this.roleArn);
        request.setRoleSessionName(roleSessionName);
        // The duration is counted in seconds; the service decides whether the value is in range
        // and fails the call if it is not.
        request.setDurationSeconds(expireTime);
        try {
            // Sends the request and parses the reply. On ClientException the stack trace is
            // printed and the method falls through to return null.
            return client.getAcsResponse(request);
        } catch (ClientException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public AssumeRoleResponseTemp getStsAssumeRoleResponseTemp(String roleSessionName, Long expireTime, String bucketName, String endpoint, String regionId) {
        // Builds the request in the same steps as getStsAssumeRoleResponse; only the result type
        // differs.
        if (expireTime == null) {
            expireTime = 3600L;
        }
        //构造sts客户端
        DefaultProfile.addEndpoint(regionId, "Sts", this.stsEndpoint);
        IClientProfile profile = DefaultProfile.getProfile(regionId, this.accessKeyId, this.accessKeySecret);
        DefaultAcsClient client = new DefaultAcsClient(profile);

        //构造sts请求
        final AssumeRoleRequest request = new AssumeRoleRequest();
        request.setSysMethod(MethodType.POST);
        request.setRoleArn(this.roleArn);
        request.setRoleSessionName(roleSessionName);
        request.setDurationSeconds(expireTime);
        try {
            AssumeRoleResponse assumeRoleResponse = client.getAcsResponse(request);
            // Copies the request id, credentials and assumed-role user into a standalone holder. A
            // failed send skips this and yields null.
            AssumeRoleResponseTemp assumeRoleResponseTemp = new AssumeRoleResponseTemp();
            assumeRoleResponseTemp.setAssumedRoleUser(assumeRoleResponse.getAssumedRoleUser());
            assumeRoleResponseTemp.setCredentials(assumeRoleResponse.getCredentials());
            assumeRoleResponseTemp.setRequestId(assumeRoleResponse.getRequestId());
            return assumeRoleResponseTemp;
        } catch (ClientException e) {
            e.printStackTrace();
        }
        return null;
    }

}
