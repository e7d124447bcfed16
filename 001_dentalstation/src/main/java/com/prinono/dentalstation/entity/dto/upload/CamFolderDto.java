/*
 * Adds a cache uuid to the BaseFolderDto folder data; equality ignores the inherited fields.
 */
package com.prinono.dentalstation.entity.dto.upload;

import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class CamFolderDto extends BaseFolderDto implements Serializable {
    /** 加工包拆分后的id */
    private String camCacheUuid;
}
