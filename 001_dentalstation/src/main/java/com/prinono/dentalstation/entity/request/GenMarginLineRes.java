/*
 * Holds two string paths, an output path and an upload path.
 */
package com.prinono.dentalstation.entity.request;

import lombok.Data;

@Data
public class GenMarginLineRes {

    private String outPath;

    private String uploadPath;

}
