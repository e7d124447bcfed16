/*
 * Declares menu handling: seeding, listing, and two update paths, one driven by UpdateMenuReq and
 * one by UpdateRegistryMenuReq.
 */
package com.prinono.dentalstation.service;

import com.prinono.dentalstation.entity.entity.mongo.Menu;
import com.prinono.dentalstation.entity.request.UpdateMenuReq;
import com.prinono.dentalstation.entity.request.UpdateRegistryMenuReq;

import java.util.List;

public interface MenuService {

    void initData();

    List<Menu> getMenus();

    void updateMenu(UpdateMenuReq updateMenuReq);

    void updateRegistryMenu(UpdateRegistryMenuReq updateRegistryMenuReq);
}
