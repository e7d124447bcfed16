/*
 * Response holder that gathers counts under one material name: it carries a shape type and icon, a
 * flat list of user-material counts, and brand entries that nest their own user-material counts.
 */
package com.prinono.dentalstation.entity.response;

import java.util.List;

import lombok.Data;

/**
 * 按材料分组的相关实体
 */
@Data
public class ModelMaterialGroup {
    /**
     * 材料
     */
    private String materialName;
    /**
     * 模型ShapeType
     */
    private Integer shapeType;
    /**
     * 图标
     */
    private String icon;
    /**
     * 用户材料 集合
     */
    private List<UserMaterialCount> userMaterialCounts;
    /**
     * 品牌材料 集合
     */
    private List<UserMaterialBrandCount> userMaterialBrandCounts;

    /**
     * Count of one user material, used both directly in the group and inside each brand entry.
     */
    @Data
    public static class UserMaterialCount {
        private String userMaterialId;
        private String userMaterialName;
        private String category;
        private Integer count;
    }

    /**
     * Brand entry pairing a brand name with user material ids, a count and nested count records.
     */
    @Data
    public static class UserMaterialBrandCount {
        /**
         * 用户材料Id 集合
         */
        private List<String> userMaterialIds;
        /**
         * 品牌名称
         */
        private String brand;
        /**
         * 数量
         */
        private Integer count;

        /**
         * 用户材料
         */
        private List<UserMaterialCount> userMaterialCounts;
    }
}
