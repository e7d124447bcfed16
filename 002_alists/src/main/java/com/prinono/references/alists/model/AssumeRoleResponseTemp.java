/*
 * Holds the request id, temporary credentials and assumed-role user from an AssumeRole reply,
 * filled one field at a time through its setters. It extends the SDK's AcsResponse, but
 * getInstance returns null, so instances are built by hand rather than by the SDK's response
 * parsing.
 */
package com.prinono.references.alists.model;

import com.aliyuncs.AcsResponse;
import com.aliyuncs.exceptions.ClientException;
import com.aliyuncs.exceptions.ServerException;
import com.aliyuncs.sts.model.v20150401.AssumeRoleResponse;
import com.aliyuncs.transform.UnmarshallerContext;

public class AssumeRoleResponseTemp extends AcsResponse {

    private String requestId;

    private AssumeRoleResponse.Credentials credentials;

    private AssumeRoleResponse.AssumedRoleUser assumedRoleUser;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public AssumeRoleResponse.Credentials getCredentials() {
        return credentials;
    }

    /**
     * Stores the given reference as it is, so it shares the credentials object with whatever
     * response supplied it.
     */
    public void setCredentials(AssumeRoleResponse.Credentials credentials) {
        this.credentials = credentials;
    }

    public AssumeRoleResponse.AssumedRoleUser getAssumedRoleUser() {
        return assumedRoleUser;
    }

    public void setAssumedRoleUser(AssumeRoleResponse.AssumedRoleUser assumedRoleUser) {
        this.assumedRoleUser = assumedRoleUser;
    }

    /**
     * Always returns null, so this type cannot be produced from a raw reply.
     */
    @Override
    public AcsResponse getInstance(UnmarshallerContext unmarshallerContext) throws ClientException, ServerException {
        return null;
    }
}
