/*
 * Describes one CAD file: name, type, tooth and segment, path, picture name, NC type and wavy
 * sheet id; Lombok @Data generates accessors, equals, hashCode and toString, and the nested
 * BlankInfo holds the blank's brand and height.
 */
package com.prinono.dentalstation.entity.request;

import lombok.Data;

@Data
public class DentureCadFileDto {
    private String fileName;
    private Integer fileType;
    private Integer tooth;
    private Integer seg;
    private String filePath;
    private String picName;
    private Integer ncFileType;
    private BlankInfo blankInfo;
    private Integer wavySheetId;

    @Data
    public static class BlankInfo {
        private String brandName;
        private Integer blankHeight;
    }
}
