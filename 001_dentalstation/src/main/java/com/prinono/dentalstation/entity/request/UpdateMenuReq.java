/*
 * Lists menu codes with visibility and sort order, plus the product type codes for which the menus
 * should show.
 */
package com.prinono.dentalstation.entity.request;

import java.util.HashSet;
import java.util.List;

import lombok.Data;

/**
 * 更新菜单请求参数
 */
@Data
public class UpdateMenuReq {
    /**
     * 菜单codes
     */
    private List<MenuCodeReq> menuCodes;
    /**
     * 产品类型满足要显示
     */
    private HashSet<Integer> productTypeCodes;

    /**
     * Nested entry, one per menu code.
     */
    @Data
    public static class MenuCodeReq{
        private String code;
        private Boolean isShow;
        /**
         * 排序
         */
        private Integer sort;
    }

}
