/*
 * Response holder that splits Color records into four lists: user, vita16, vita26 and bleach sets.
 */
package com.prinono.dentalstation.entity.response;

import com.prinono.dentalstation.entity.entity.mongo.Color;

import java.util.List;

import lombok.Data;

@Data
public class ColorResp {
    private List<Color> userColors;
    private List<Color> vita16Colors;
    private List<Color> vita26Colors;
    private List<Color> bleachColors;
}
