/*
 * Response shape for a square blank. It adds size, expansion scale, color scheme summary and color
 * to SysEmbryopiece, and Jackson skips the seven listed properties.
 */
package com.prinono.dentalstation.entity.dto.blank;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.prinono.dentalstation.entity.dto.ColorDto;
import com.prinono.dentalstation.entity.entity.sys.SysEmbryopiece;

import lombok.Data;

@Data
@JsonIgnoreProperties({"createUserId","modifiedUserId","gmtCreate","gmtModified","isDelete","configJson","colorschemeJson"})
public class FactoryEmbryopieceSquareResp extends SysEmbryopiece {

    // Size values are typed Object, so any JSON value type binds to them.
    private Object lngth;

    private Object width;

    private Object thickness;

    private Object enlargeScale;

    private ColorschemeSummary colorschemeSummary;

    private ColorDto color;

    private String summaryName;
}
