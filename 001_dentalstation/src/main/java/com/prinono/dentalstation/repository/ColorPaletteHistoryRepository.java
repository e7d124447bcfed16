/*
 * Keeps an append-only log of rgb values with their creation time, and reads back the newest
 * entries.
 */
package com.prinono.dentalstation.repository;

import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.dentalstation.entity.entity.mongo.ColorPaletteHistory;
import com.prinono.dentalstation.util.DateUtil;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class ColorPaletteHistoryRepository extends ServiceImpl<ColorPaletteHistory> {

    public void append(String rgb) {
        ColorPaletteHistory history = new ColorPaletteHistory();
        history.setRgb(rgb);
        history.setGmtCreate(DateUtil.nowByStamp());
        save(history);
    }

    /**
     * The newest count entries, newest first.
     */
    public List<ColorPaletteHistory> getLastByCount(int count) {
        // id as the second sort key orders entries with equal gmtCreate, so repeated reads give
        // the same order. Page 1 of size count holds at most count entries.
        return lambdaQuery()
                .orderByDesc(ColorPaletteHistory::getGmtCreate)
                .orderByDesc(ColorPaletteHistory::getId)
                .page(1, count)
                .getContentData();
    }
}
