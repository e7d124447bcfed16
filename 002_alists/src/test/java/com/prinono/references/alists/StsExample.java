/*
 * Builds one service from the two arguments, which must both be given, and runs the three lookups
 * in turn with a fixed bucket, endpoint and region, printing each result.
 */
package com.prinono.references.alists;

import com.google.gson.GsonBuilder;

/**
 * Example: asks the STS at the endpoint given (host:port) for temporary OSS credentials for a role, through the three
 * methods of AliyunStsServiceImpl, and prints what each returns. Run by stubs/sts-example.sh against the STS stand-in.
 * Arguments: stsEndpoint roleArn.
 */
public class StsExample {

    public static void main(String[] args) {
        AliyunStsService sts = new AliyunStsServiceImpl(args[0], "example-access-key-id", "example-access-key-secret", args[1]);
        String bucket = "dental-station", endpoint = "oss-cn-hangzhou.aliyuncs.com", region = "cn-hangzhou";
        print("ossTempSts", () -> sts.ossTempSts("example", 900L, bucket, endpoint, region));
        // A null duration, which the tests show gives one hour.
        print("getStsAssumeRoleResponse", () -> sts.getStsAssumeRoleResponse("example", null, bucket, endpoint, region));
        print("getStsAssumeRoleResponseTemp", () -> sts.getStsAssumeRoleResponseTemp("example", 1800L, bucket, endpoint, region));
    }

    static void print(String method, java.util.function.Supplier<Object> call) {
        try {
            // serializeNulls prints null fields too, so a null response shows as null; a
            // RuntimeException is printed instead, which lets the remaining calls run.
            System.out.println(method + ": " + new GsonBuilder().setPrettyPrinting().serializeNulls().create().toJson(call.get()));
        } catch (RuntimeException e) {
            System.out.println(method + ": failed: " + e);
        }
    }
}
