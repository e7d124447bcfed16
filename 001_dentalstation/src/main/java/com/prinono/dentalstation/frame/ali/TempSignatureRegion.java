/*
 * Adds the region to the inherited temporary OSS credentials.
 */
package com.prinono.dentalstation.frame.ali;

import lombok.Getter;
import lombok.Setter;

/**
 * 阿里oss临时凭证，附带所在区域
 */
@Getter
@Setter
public class TempSignatureRegion extends TempSignature {

    private String region;
}
