/*
 * Names a folder with its local cache path and cache UUID, and is serializable.
 */
package com.prinono.dentalstation.entity.dto.upload;

import java.io.Serializable;

import lombok.Data;

@Data
public class BaseFolderDto implements Serializable {
    private String folderName;

    private String localCachePath;

    private String cacheUuid;
}
