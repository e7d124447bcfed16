/*
 * Reads and soft-deletes Color documents, with lookups by name, a set of names, rgb and id.
 * deleteById only flags the color and stamps gmtModified, so the document is still there for id
 * lookups afterwards.
 */
package com.prinono.dentalstation.repository;

import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.dentalstation.entity.entity.mongo.Color;
import com.prinono.dentalstation.util.DateUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;
import org.springframework.util.ObjectUtils;

/**
 * Colors are soft deleted. Lookups by name, rgb or list skip deleted colors; getById and
 * getColorNameMap do not, so blanks keep the name of a color deleted later.
 */
@Repository
public class ColorRepository extends ServiceImpl<Color> {

    public List<Color> getList() {
        return lambdaQuery()
                .eq(Color::getIsDelete, Boolean.FALSE)
                .list();
    }

    /**
     * Only a live color can match, so a name used only by a deleted color reads as free.
     */
    public Color getByName(String name) {
        return lambdaQuery()
                .eq(Color::getName, name)
                .eq(Color::getIsDelete, Boolean.FALSE)
                .one();
    }

    public List<Color> getByNames(Collection<String> names) {
        // Null or empty names return an empty list without querying.
        if (ObjectUtils.isEmpty(names)) {
            return Collections.emptyList();
        }
        return lambdaQuery()
                .in(Color::getName, names)
                .eq(Color::getIsDelete, Boolean.FALSE)
                .list();
    }

    /**
     * The first color with this rgb, or null.
     */
    public Color getByRgb(String rgb) {
        // Deleted colors are skipped, so an rgb used only by a deleted color is not found.
        return lambdaQuery()
                .eq(Color::getRgb, rgb)
                .eq(Color::getIsDelete, Boolean.FALSE)
                .one();
    }

    /**
     * id to name for the given ids; ids without a color are absent from the map.
     */
    public Map<Long, String> getColorNameMap(Collection<Long> ids) {
        // Null or empty ids return an empty map without querying.
        if (ObjectUtils.isEmpty(ids)) {
            return Collections.emptyMap();
        }
        Map<Long, String> map = new HashMap<>();
        // Example: for ids {1, 2} where only color 1 is stored, the map is {1 = its name} and
        // get(2) returns null.
        for (Color color : lambdaQuery().in(Color::getId, ids).list()) {
            map.put(color.getId(), color.getName());
        }
        return map;
    }

    public void deleteById(Long id) {
        // Blank documents that refer to this color id are not touched; they keep the id.
        lambdaUpdate()
                .set(Color::getIsDelete, Boolean.TRUE)
                .set(Color::getGmtModified, DateUtil.nowByStamp())
                .eq(Color::getId, id)
                .update();
    }
}
