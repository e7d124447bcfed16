/*
 * Describes an attached file by path, name, size and numeric file type.
 */
package com.prinono.dentalstation.entity.dto;

import lombok.Data;

@Data
public class UpdentalAttachFileDto {
    private String path;
    private String fileName;
    private Long size;
    private Integer fileType;
}
