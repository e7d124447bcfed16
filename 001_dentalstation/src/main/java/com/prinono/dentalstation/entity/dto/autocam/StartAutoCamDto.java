/*
 * Gathers what starting auto CAM works with: the equipment, the chosen counts, and model ids
 * sorted by the problem found with each model, as the field comments describe.
 */
package com.prinono.dentalstation.entity.dto.autocam;

import com.prinono.dentalstation.entity.entity.mongo.Equipment;

import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
public class StartAutoCamDto {

    /**
     * The same Equipment type is held twice, as a list and in a string-keyed map; this class never
     * links them, so whoever sets one must keep the other in step.
     */
    private List<Equipment> equipmentList;
    /**
     * Unlike the lists of model ids below, noCamIds is a Set, so a model id added twice appears
     * only once there.
     */
    private Map<String, Equipment> equipmentMap;

    /**
     * 磨石选取
     */
    private List<AutoCamChooseCountDto> autoCamChooseCounts;

    /**
     * 机器配置不合理没有cam的modelId
     */
    private Set<String> noCamIds;

    /**
     * 缺少材料规格的模型id
     */
    private List<String> userMaterialSpecificationModelIds;
    /**
     * 材料等级不对的模型id
     */
    private List<String> materialClassUsableModelIds;
    /**
     * 材料被删除的模型id
     */
    private List<String> userMaterialDeleteModelIds;
}
