package com.prinono.dentalstation.frame.ali;

import com.prinono.references.alists.model.TempOssSts;

/**
 * 阿里oss临时凭证（sts），字段同 TempOssSts
 */
public class TempSignature extends TempOssSts {
}
