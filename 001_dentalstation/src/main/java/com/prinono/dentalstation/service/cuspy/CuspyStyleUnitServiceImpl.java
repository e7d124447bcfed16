/*
 * Stores and reads per-order style units in MongoDB, split by a belong-type number. The send path
 * writes units with type 1, and clearing removes an order's units of type 2. Before a single batch
 * insert, saving adds a translated material name and the material's enlarge scale to each unit.
 */
package com.prinono.dentalstation.service.cuspy;

import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.dentalstation.entity.entity.mongo.UserMaterial;
import com.prinono.dentalstation.entity.entity.mongo.cuspy.CuspyStyleUnit;
import com.prinono.dentalstation.entity.enums.I18nTypeEnum;
import com.prinono.dentalstation.service.CuspyStyleUnitService;
import com.prinono.dentalstation.service.I18nService;
import com.prinono.dentalstation.service.UserMaterialService;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
public class CuspyStyleUnitServiceImpl extends ServiceImpl<CuspyStyleUnit> implements CuspyStyleUnitService {

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private I18nService i18nService;

    @Autowired
    private UserMaterialService userMaterialService;

    @Override
    public List<CuspyStyleUnit> getByCuspyOrderId(String cuspyOrderId, Integer type) {
        // Filters on both the order id and the belong type, so units of the other type for the
        // same order are left out of the result.
        return this.lambdaQuery().eq(CuspyStyleUnit::getCuspyOrderId, cuspyOrderId)
                .eq(CuspyStyleUnit::getBelongType, type).list();
    }

    @Override
    public void clearReceiveByCuspyOrderId(String cuspyOrderId) {
        // Deletes through MongoTemplate every unit of this order whose belongType is 2. Units with
        // belongType 1, which saveSendStyleUnit writes, are not touched.
        Query query = new Query();
        // 得到筛选条件
        Criteria criteria = new Criteria();
        criteria.and("cuspyOrderId").is(cuspyOrderId).and("belongType").is(2);
        query.addCriteria(criteria);

        mongoTemplate.remove(query, CuspyStyleUnit.class);
    }

    @Override
    public void saveSendStyleUnit(String cuspyOrderId, List<CuspyStyleUnit> cuspyStyleUnitList) {
        // A null or empty list returns here, before the translation call, the material lookup and
        // the batch save.
        if (CollectionUtils.isEmpty(cuspyStyleUnitList)) {
            return;
        }
        // Names go into a set so each distinct name is sent for translation once. The returned map
        // is keyed by the original name and read per unit in the loop.
        Set<String> userMaterialNames = cuspyStyleUnitList.stream().map(CuspyStyleUnit::getUserMaterialName).collect(Collectors.toSet());
        Map<String, String> map = i18nService.translation(I18nTypeEnum.MATERIAL_BRAND, userMaterialNames);

        // Materials are fetched once for all distinct ids and indexed by id, so the loop does map
        // lookups instead of one query per unit.
        Set<String> materialIds = cuspyStyleUnitList.stream().map(CuspyStyleUnit::getUserMaterialId).collect(Collectors.toSet());
        List<UserMaterial> userMaterialList = userMaterialService.getByIds(materialIds);
        Map<String, UserMaterial> uMap = userMaterialList.stream().collect(Collectors.toMap(UserMaterial::getId, m -> m));
        for (CuspyStyleUnit cuspyStyleUnit : cuspyStyleUnitList) {
            // 做一次翻译
            String trans = map.get(cuspyStyleUnit.getUserMaterialName());
            // Clears any incoming id and forces this order id and belongType 1, so every unit is
            // stored under this order as a type-1 unit.
            cuspyStyleUnit.setId(null);
            cuspyStyleUnit.setCuspyOrderId(cuspyOrderId);
            cuspyStyleUnit.setBelongType(1);
            // Falls back to the raw name when the translation is missing or empty. For example, a
            // name with no MATERIAL_BRAND entry keeps its original text.
            cuspyStyleUnit.setUserMaterialNameTrans(StringUtils.hasLength(trans) ? trans : cuspyStyleUnit.getUserMaterialName());
            UserMaterial userMaterial = uMap.get(cuspyStyleUnit.getUserMaterialId());
            // The 1.0000 default stays only when no UserMaterial is found for the unit's material
            // id; otherwise the material's own scale replaces it.
            cuspyStyleUnit.setEnlargeScale("1.0000");
            if (userMaterial != null) {
                cuspyStyleUnit.setEnlargeScale(userMaterial.getEnlargeScale());
            }
        }
        // All units are written together, only after every one has been filled in.
        this.saveBatch(cuspyStyleUnitList);
    }
}
