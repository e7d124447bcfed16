/*
 * Records each RGB value picked in the palette, with its creation time.
 */
package com.prinono.dentalstation.entity.entity.mongo;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;

import lombok.Data;

/**
 * 调色板使用历史
 */
@Data
public class ColorPaletteHistory {

    @ID(type = IdTypeEnum.AUTO)
    private String id;
    private String rgb;
    private Long gmtCreate;
}
