/*
 * Seeds and maintains the stored menu records. initData picks a code list from the OEM version in
 * the file configuration, then inserts only the codes not yet stored. updateMenu applies
 * visibility and sort from a request and adds requested product types to each menu.
 * updateRegistryMenu calls updateByRegistry for a menu when the requested product types are not
 * already all recorded on it. Both update paths first filter the requested product types through
 * getProductTypeCodes.
 */
package com.prinono.dentalstation.service.impl;

import com.prinono.dentalstation.entity.entity.mongo.Menu;
import com.prinono.dentalstation.entity.enums.OemInfoEnum;
import com.prinono.dentalstation.entity.enums.ProductTypeMenuEnum;
import com.prinono.dentalstation.entity.request.UpdateMenuReq;
import com.prinono.dentalstation.entity.request.UpdateRegistryMenuReq;
import com.prinono.dentalstation.frame.fileconfig.FileConfig;
import com.prinono.dentalstation.repository.MenuRepository;
import com.prinono.dentalstation.service.MenuService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;

@Service
public class MenuServiceImpl implements MenuService {

    /**
     * 默认菜单
     */
    private final String[] menuCodes = {"scan", "cad", "cam", "cnc", "weigh", "receive_order"};
    /**
     * Replacement code lists that getMenuCodesNew picks for the MW, DP and PRINT_IN3D versions;
     * any other version keeps menuCodes.
     */
    private final String[] mwMenuCodes = {"cam"};
    private final String[] dpMenuCodes = {"scan", "cam"};
    private final String[] printIn3DMenuCodes = {"scan"};


    /**
     * Set to true by getMenuCodesNew and then read when menus are saved, so initData must call
     * getMenuCodesNew before saveMenus.
     */
    private Boolean isOem = false;

    @Autowired
    private MenuRepository menuRepository;


    @Override
    public void initData() {
        // 从oem中初始化菜单
        String[] menuCodesNew = getMenuCodesNew();
        List<Menu> list = menuRepository.list();

        // With nothing stored, every chosen code is inserted in array order; for the DP version
        // that gives scan with sort 1 and cam with sort 2.
        if (ObjectUtils.isEmpty(list)) {
            saveMenus(Arrays.asList(menuCodesNew), isOem);
            return;
        }
        // Collectors.toMap throws IllegalStateException if two stored menus share a code.
        Map<String, Menu> codeMap = list.stream().collect(Collectors.toMap(Menu::getCode, t -> t));
        List<String> addMenuCodes = new ArrayList<>();
        for (String menuCode : menuCodesNew) {
            // Only absent codes are collected; existing menus keep their settings, and stored
            // codes outside the chosen list stay in place.
            if (codeMap.get(menuCode) == null) {
                addMenuCodes.add(menuCode);
            }
        }
        if (!addMenuCodes.isEmpty()) {
            // Added menus are numbered from 1 again: with scan and cad stored and the default
            // list, cam, cnc, weigh and receive_order get sorts 1 to 4.
            saveMenus(addMenuCodes, isOem);
        }
    }


    @Override
    public List<Menu> getMenus() {
        return menuRepository.list();
    }

    @Override
    public void updateMenu(UpdateMenuReq req) {
        if (ObjectUtils.isEmpty(req)) return;
        List<String> codes = req.getMenuCodes().stream().map(UpdateMenuReq.MenuCodeReq::getCode).collect(Collectors.toList());
        List<Menu> menuList = menuRepository.getByCodes(codes);
        Map<String, Menu> codeMap = menuList.stream().collect(Collectors.toMap(Menu::getCode, t -> t));
        for (UpdateMenuReq.MenuCodeReq menuCodeReq : req.getMenuCodes()) {
            Menu menu = codeMap.get(menuCodeReq.getCode());
            // Stored product types are the base and request types are only added, so this path
            // never removes a product type.
            Set<Integer> productTypeNewCodes = new HashSet<>(menu.getProductTypeCode());
            if (!ObjectUtils.isEmpty(req.getProductTypeCodes())) {
                // Only types that ProductTypeMenuEnum allows for this menu are merged: allowed
                // {1,2} with requested {2,3} adds just 2.
                Set<Integer> productTypeCodes = getProductTypeCodes(menu.getCode(), req.getProductTypeCodes());
                productTypeNewCodes.addAll(productTypeCodes);
            }
            menuRepository.updateByCode(menuCodeReq.getCode(), menuCodeReq.getIsShow(), menuCodeReq.getSort(), productTypeNewCodes);
        }

    }


    @Override
    public void updateRegistryMenu(UpdateRegistryMenuReq req) {
        if (ObjectUtils.isEmpty(req.getProductTypeCodes())) return;
        Set<String> codes = ProductTypeMenuEnum.getMenuCodes(req.getProductTypeCodes());

        List<Menu> menuList = menuRepository.getByCodes(codes);

        for (Menu menu : menuList) {
            Set<Integer> menuProductTypeCodes = new HashSet<>(menu.getProductTypeCode());
            Set<Integer> productTypeCodes = getProductTypeCodes(menu.getCode(), req.getProductTypeCodes());
            // Together the two tests skip a menu whenever the filtered request set is a subset of
            // its stored set. Stored {1,2} with filtered {1} is skipped, and filtered {3} is
            // flagged. An empty filtered set is always a subset, so it never triggers an update.
            if ((productTypeCodes.size() == menuProductTypeCodes.size() && productTypeCodes.containsAll(menuProductTypeCodes) && menuProductTypeCodes.containsAll(productTypeCodes))
                    || (menuProductTypeCodes.size() > productTypeCodes.size() && menuProductTypeCodes.containsAll(productTypeCodes))) {
                continue;
            }
            menuRepository.updateByRegistry(menu.getCode(), Boolean.TRUE);
        }
    }

    /**
     * Returns the intersection of productTypes with the codes ProductTypeMenuEnum maps to
     * menuCode.
     */
    private Set<Integer> getProductTypeCodes(String menuCode, Set<Integer> productTypes) {
        Set<Integer> productTypeCodes = ProductTypeMenuEnum.getProductTypeCodes(menuCode);
        Set<Integer> productTypeCodesNew = new HashSet<>();
        for (Integer productTypeCode : productTypes) {
            if (productTypeCodes.contains(productTypeCode)) {
                productTypeCodesNew.add(productTypeCode);
            }
        }
        return productTypeCodesNew;
    }


    /**
     * One Menu per code, with an empty product type list, isShow equal to isOem and sort counting
     * up from 1, stored in one saveBatch call.
     */
    private void saveMenus(List<String> menuCodes, Boolean isOem) {
        List<Menu> list = new ArrayList<>();
        int sort = 1;
        for (String menuCode : menuCodes) {
            List<Integer> productTypeCode = new ArrayList<>();

            Menu menu = new Menu();
            menu.setCode(menuCode);
            menu.setIsShow(false);
            if (isOem) {
                menu.setIsShow(true);
            }
            menu.setSort(sort);
            menu.setProductTypeCode(productTypeCode);
            list.add(menu);
            sort += 1;
        }
        menuRepository.saveBatch(list);
    }

    /**
     * Compares the configured version case-insensitively with each enum message. DP switches the
     * list but does not set isOem.
     */
    private String[] getMenuCodesNew() {
        Properties config = FileConfig.getConfig();
        String version = config.getProperty(OemInfoEnum.OEM_VERSION.msg);

        String[] menuCodesNew = menuCodes;
        if (version.equalsIgnoreCase(OemInfoEnum.MW.msg)) {
            menuCodesNew = mwMenuCodes;
            isOem = true;
        }
        if (version.equalsIgnoreCase(OemInfoEnum.DP.msg)) {
            menuCodesNew = dpMenuCodes;
        }
        if (version.equalsIgnoreCase(OemInfoEnum.PRINT_IN3D.msg)) {
            menuCodesNew = printIn3DMenuCodes;
            isOem = true;
        }
        return menuCodesNew;
    }


}
