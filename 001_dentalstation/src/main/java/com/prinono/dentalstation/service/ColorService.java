/*
 * Declares the colour operations: listing, adding, updating and deleting colours by numeric id,
 * switching their enabled flag, and resolving one Color by name. It also keeps a palette history,
 * which is appended as a single string and read back as a list of ColorPaletteHistory records
 * capped by a size argument.
 */
package com.prinono.dentalstation.service;

import com.prinono.dentalstation.entity.dto.ColorDto;
import com.prinono.dentalstation.entity.entity.mongo.Color;
import com.prinono.dentalstation.entity.entity.mongo.ColorPaletteHistory;
import com.prinono.dentalstation.entity.request.AddColorReq;
import com.prinono.dentalstation.entity.request.UpdateColorEnableReq;
import com.prinono.dentalstation.entity.response.ColorResp;

import java.util.List;

public interface ColorService {

    // 初始化color
    void init();

    /**
     * color列表
     */
    ColorResp list();

    /**
     * 添加颜色
     */
    void addColor(AddColorReq addColorReq);

    /**
     * 更新颜色
     */
    void updateColor(AddColorReq addColorReq);

    /**
     * 删除颜色
     */
    void deleteColor(Long id);

    /**
     * 更新颜色使能
     */
    void updateEnableStatus(UpdateColorEnableReq updateColorEnableReq);

    /**
     * 添加颜色配色表到历史值
     */
    void appendColorPaletteHistory(String colorPalette);

    /**
     * 获取colorPaletteHistory 的最后值
     */
    List<ColorPaletteHistory>  getLastAppendColorPaletteHistory(int size);

    /**
     * Uses the same Long id that deleteColor takes, but returns a ColorDto rather than the stored
     * Color entity.
     */
    ColorDto getColorDtoByColorId(Long colorId);

    /**
     * 列出color并菜单排序
     */
    List<Color> colorListWithSort();

    /**
     * 根据color name筛选
     */
    Color getByName(String color);
}
