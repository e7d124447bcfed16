/*
 * Looks up Material records, loaded through ConfigMapper under the config.material key, by
 * position, set of names, single name or id. Every method rescans getAll(), so nothing is indexed
 * between calls.
 */
package com.prinono.dentalstation.dao;

import com.prinono.dentalstation.entity.entity.sys.Material;
import com.prinono.dentalstation.frame.annotation.SysConfigMapper;
import com.prinono.dentalstation.frame.configreader.ConfigMapper;
import com.prinono.dentalstation.frame.configreader.FileConfigKeySupplier;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
@SysConfigMapper(value = "config.material", keySupplier = FileConfigKeySupplier.class)
public class MaterialMapper extends ConfigMapper<Material> {

    /**
     * get(0) throws IndexOutOfBoundsException when no materials are loaded.
     */
    public Material getFirst() {
        return this.getAll().get(0);
    }

    public List<Material> selectBatchNames(Set<String> materialNames) {
        // A null set yields an empty list instead of a NullPointerException.
        if (materialNames == null) {
            return Collections.emptyList();
        }
        return this.getAll().stream().filter(m -> materialNames.contains(m.getMaterialName()))
                .collect(Collectors.toList());
    }

    public Material selectByName(String materialName) {
        if (materialName == null) {
            return null;
        }
        // A null name returns null above; when several entries share a name, findAny may return
        // any of them.
        return this.getAll().stream().filter(m -> materialName.equals(m.getMaterialName())).findAny().orElse(null);
    }

    public Material getById(Integer id) {
        // A null id matches nothing, because equals is called on each entry's id, so the result is
        // null.
        return this.getAll().stream().filter(e -> e.getId().equals(id)).findAny().orElse(null);
    }

    public long count() {
        return this.getAll().size();
    }
}
