/*
 * Upload result on the public OSS: the stored path and its region.
 */
package com.prinono.dentalstation.frame.ali;

import lombok.Data;

/**
 * open公有OSS上传结果
 */
@Data
public class AliossUploadOpenResult {

    private String path;

    private String region;
}
