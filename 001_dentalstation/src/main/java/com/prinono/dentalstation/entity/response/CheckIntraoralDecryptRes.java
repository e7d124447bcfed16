/*
 * Answers whether an order's intraoral scan model may be decrypted, and where to upload the
 * decrypted file.
 */
package com.prinono.dentalstation.entity.response;

import lombok.Data;

/**
 * 口扫模型解密验证结果
 */
@Data
public class CheckIntraoralDecryptRes {

    private String orderId;

    /**
     * 0:可以解密,1:可以解密但需联网更新,2-8:见 IntraoralDeviceAuthServiceImpl
     */
    private Integer status;

    private String sn;

    /**
     * 授权截止时间
     */
    private Long validityEndTime;

    /**
     * 解密后模型上传路径
     */
    private String uploadPath;
}
