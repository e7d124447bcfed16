/*
 * Serves and updates menus under /menu by passing each request straight to MenuService and
 * wrapping the outcome in R. The class-level @NoRequireLogin and @OnlyLocalAccess annotations
 * cover all three endpoints, so no method carries its own.
 */
package com.prinono.dentalstation.controller;

import com.prinono.dentalstation.entity.entity.mongo.Menu;
import com.prinono.dentalstation.entity.request.UpdateMenuReq;
import com.prinono.dentalstation.entity.request.UpdateRegistryMenuReq;
import com.prinono.dentalstation.frame.annotation.NoRequireLogin;
import com.prinono.dentalstation.frame.annotation.OnlyLocalAccess;
import com.prinono.dentalstation.frame.model.R;
import com.prinono.dentalstation.service.MenuService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/menu")
@NoRequireLogin
@OnlyLocalAccess
public class MenuController {

    @Autowired
    private MenuService menuService;

    @GetMapping("/getMenus")
    public R<List<Menu>> getMenus() {
        return R.success(menuService.getMenus());
    }

    @PostMapping("/updateMenu")
    public R<Void> updateMenu(@RequestBody UpdateMenuReq req) {
        // Both update endpoints reply with an empty success, and only after the service call
        // returns without throwing.
        menuService.updateMenu(req);
        return R.success();
    }

    @PostMapping("/updateRegistryMenu")
    public R<Void> updateRegistryMenu(@RequestBody UpdateRegistryMenuReq req) {
        // Registry menus use their own request type and service method, separate from updateMenu.
        menuService.updateRegistryMenu(req);
        return R.success();
    }

}
