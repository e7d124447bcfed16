/*
 * Reads BlankMaterialColor entries from config/blankMaterialColor.json and also maps four fixed
 * color names to built-in color scheme JSON strings. getColor returns one of the constants below,
 * matched by name, without touching the loaded entries.
 */
package com.prinono.dentalstation.dao;

import com.prinono.dentalstation.entity.entity.sys.BlankMaterialColor;
import com.prinono.dentalstation.frame.annotation.SysConfigMapper;
import com.prinono.dentalstation.frame.configreader.ConfigMapper;

import org.springframework.stereotype.Component;

@Component
@SysConfigMapper("config/blankMaterialColor.json")
public class BlankMaterialColorMapper extends ConfigMapper<BlankMaterialColor> {

    /**
     * Each scheme holds one item with colorName none, weight 0 and isGradualChange false; only
     * colorRgb and the scheme name differ between the four constants.
     */
    public static final String green_colorschemeJson="{\"items\":[" +
        "{\"colorName\":\"none\",\"colorRgb\":\"0,128,0\",\"isGradualChange\":false,\"weight\":0}]," +
        "\"name\":\"green\"}";
    public static final String blue_colorschemeJson="{\"items\":[" +
        "{\"colorName\":\"none\",\"colorRgb\":\"0,0,255\",\"isGradualChange\":false,\"weight\":0}]," +
        "\"name\":\"blue\"}";
    public static final String beige_colorschemeJson="{\"items\":[" +
        "{\"colorName\":\"none\",\"colorRgb\":\"245,245,220\",\"isGradualChange\":false,\"weight\":0}]," +
        "\"name\":\"beige\"}";
    public static final String pink_colorschemeJson="{\"items\":[" +
        "{\"colorName\":\"none\",\"colorRgb\":\"255,192,203\",\"isGradualChange\":false,\"weight\":0}]," +
        "\"name\":\"pink\"}";
    /**
     * 根据color返回colorschemeJson
     * @param ColorName  1。绿色green   2.蓝色blue 3.米色beige 4.粉色pink
     */
    public String getColor(String ColorName) {
        // Matching is exact and case-sensitive, and a null ColorName throws NullPointerException
        // because equals is called on it.
        if(ColorName.equals("green"))
        {
            return green_colorschemeJson;
        }
        else if(ColorName.equals("blue"))
        {
            return blue_colorschemeJson;
        }
        else if(ColorName.equals("beige"))
        {
            return beige_colorschemeJson;
        }
        else if(ColorName.equals("pink"))
        {
            return pink_colorschemeJson;
        }
        // Any other name, such as "Green" or "red", falls through to null, so callers must check
        // the result.
        return null;


    }

}
