/*
 * Declares calls that ask the STS AssumeRole service for temporary credentials. Each takes a
 * session name, a duration and OSS location details, and returns the result in a different shape.
 */
package com.prinono.references.alists;

import com.aliyuncs.sts.model.v20150401.AssumeRoleResponse;
import com.prinono.references.alists.model.AssumeRoleResponseTemp;
import com.prinono.references.alists.model.TempOssSts;

public interface AliyunStsService {

    /**
     * 获取Oss临时STS授权
     * <p>
     *
     * @return STS返回结果对象
     */
    TempOssSts ossTempSts(String roleSessionName, Long expireTime, String bucketName, String endpoint, String regionId);

    /**
     * 获取Oss临时STS授权
     * <p>
     *
     * @return STS返回结果对象
     */
    AssumeRoleResponse getStsAssumeRoleResponse(String roleSessionName, Long expireTime, String bucketName, String endpoint, String regionId);


    /**
     * Takes the same arguments as the methods above. The result holds only the request id, the
     * credentials and the assumed-role user.
     */
    AssumeRoleResponseTemp getStsAssumeRoleResponseTemp(String roleSessionName, Long expireTime, String bucketName, String endpoint, String regionId);

}
