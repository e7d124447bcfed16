/*
 * Adds a list of OrderCamNcFile entries to the fields inherited from StyleUnit.
 */
package com.prinono.dentalstation.entity.dto;

import com.prinono.dentalstation.entity.entity.mongo.OrderCamNcFile;
import com.prinono.dentalstation.entity.entity.mongo.StyleUnit;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class StyleUnitDto extends StyleUnit {
    private List<OrderCamNcFile> ncFileList;

}
