/*
 * Lombok @Data bean pairing a camPath with an md5 string.
 */
package com.prinono.dentalstation.entity.request;

import lombok.Data;

@Data
public class JudgeCadModelMd5Req {

    private String camPath;

    private String md5;
}
