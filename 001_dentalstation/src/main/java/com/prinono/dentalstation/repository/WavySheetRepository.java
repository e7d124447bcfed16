/*
 * Reads and soft-deletes WavySheet records, hiding any with isDelete set to true from both
 * lookups. Deletion by id list or by user material id sets that flag rather than removing
 * documents.
 */
package com.prinono.dentalstation.repository;

import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.dentalstation.entity.entity.mongo.WavySheet;

import java.util.Collection;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class WavySheetRepository extends ServiceImpl<WavySheet> {
    public List<WavySheet> getAll() {
        return lambdaQuery().eq(WavySheet::getIsDelete, Boolean.FALSE).list();
    }

    public List<WavySheet> getByUserMaterialId(String userMaterialId) {
        return lambdaQuery()
                .eq(WavySheet::getUserMaterialId, userMaterialId)
                .eq(WavySheet::getIsDelete, Boolean.FALSE)
                .list();
    }

    /**
     * Flags every sheet whose id is in the collection, including ones already deleted; ids with no
     * stored sheet match nothing.
     */
    public void deleteByIds(Collection<Integer> ids) {
        lambdaUpdate()
                .set(WavySheet::getIsDelete, Boolean.TRUE)
                .in(WavySheet::getId, ids)
                .update();
    }

    public void deleteByUserMaterialId(String userMaterialId) {
        lambdaUpdate()
                .set(WavySheet::getIsDelete, Boolean.TRUE)
                .eq(WavySheet::getUserMaterialId, userMaterialId)
                .update();
    }
}
