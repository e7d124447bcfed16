/*
 * Pairs one BaseFolderDto folder with a list of MEUploadFileItemDto file items.
 */
package com.prinono.dentalstation.entity.dto.upload;

import java.util.List;

import lombok.Data;

@Data
public class MEUploadFileDto {
    List<MEUploadFileItemDto> files;
    private BaseFolderDto folder;
}
