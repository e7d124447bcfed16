/*
 * Holds user-material history as two parallel groups, one plain and one prefixed blank, each with
 * heights, material maps and strategy machines, plus one equipment list. Three nested Lombok data
 * classes describe the list entries.
 */
package com.prinono.dentalstation.entity.response;

import com.prinono.dentalstation.entity.entity.mongo.UserMaterial;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Data;

@Data
public class HistoryUserMaterialRse {

    private List<BigDecimal> heights;

    private List<MaterialShapeMap> materialMaps;

    private List<CamHistoryEquipment> equipments;

    private List<StrategyMachine> strategyMachines;

    private List<StrategyMachine> blankStrategyMachines;

    private List<BigDecimal> blankHeights;

    private List<MaterialShapeMap> blankMaterialMaps;

    /**
     * A Set keeps each machine name at most once, while the strategyMachines list beside it may
     * repeat entries.
     */
    private Set<String> strategyMachineNames;

    private Set<String> blankStrategyMachineNames;

    @Data
    public static class CamHistoryEquipment{

        private String equipmentId;

        private String equipmentName;

    }

    @Data
    public static class StrategyMachine{

        private Integer id;

        private String name;

    }

    @Data
    public static class MaterialShapeMap{

        private String icon;

        private String materialName;

        /**
         * The type is a boxed Integer, so it stays null when no shape type was set.
         */
        private Integer shapeType;

        private List<UserMaterial> userMaterials;

        /**
         * Maps each String key to its own list of UserMaterial, a keyed grouping held beside the
         * flat userMaterials list.
         */
        private Map<String, List<UserMaterial>> brandMap;

    }
}
