/*
 * Serves the /color endpoints that list, add, update, delete and enable colors, and that record
 * and read back palette usage history. Each handler passes its input to one ColorService method
 * and wraps the outcome in R.success. Add and update share AddColorReq, so both accept the same
 * fields.
 */
package com.prinono.dentalstation.controller;

import com.prinono.dentalstation.entity.entity.mongo.ColorPaletteHistory;
import com.prinono.dentalstation.entity.request.AddColorReq;
import com.prinono.dentalstation.entity.request.UpdateColorEnableReq;
import com.prinono.dentalstation.entity.response.ColorResp;
import com.prinono.dentalstation.frame.model.R;
import com.prinono.dentalstation.service.ColorService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 颜色相关操作
 */
@RestController
@RequestMapping("/color")
public class ColorController {

    @Autowired
    private ColorService colorService;

    /**
     * 颜色列表
     * @return 颜色列表
     */
    @GetMapping("/list")
    public R<ColorResp> colors() {
        // Returns a single ColorResp object rather than a list; its contents are built by the
        // service.
        return R.success(colorService.list());
    }

    /**
     * 添加颜色
     * @param req 入参
     */
    @PostMapping("/add")
    public R<Void> add(@RequestBody AddColorReq req) {
        colorService.addColor(req);
        return R.success();
    }


    /**
     * 更新颜色
     * @param req 入参
     */
    @PostMapping("/update")
    public R<Void> update(@RequestBody AddColorReq req) {
        // Reuses AddColorReq, so what identifies the color to change must be carried in that same
        // request type.
        colorService.updateColor(req);
        return R.success();
    }

    /**
     * 删除颜色
     * @param id 颜色ID
     */
    @DeleteMapping("/delete/{id}")
    public R<Void> delete(@PathVariable("id") Long id) {
        // Uses HTTP DELETE with a numeric Long ID in the path, whereas the other routes use GET or
        // POST.
        colorService.deleteColor(id);
        return R.success();
    }

    /**
     * 更新启用状态
     * @param req 入参
     */
    @PostMapping("/updateEnable")
    public R<Void> updateEnable(@RequestBody UpdateColorEnableReq req) {
        colorService.updateEnableStatus(req);
        return R.success();
    }

    /**
     * rgb is bound from the query parameter of the same name, and each call appends it to the
     * palette history; nothing here checks for repeated values.
     */
    @GetMapping("/appendColorHistory")
    public R<Void> appendColorUseHistory(String rgb) {
        colorService.appendColorPaletteHistory(rgb);
        return R.success();
    }

    @GetMapping("/getColorHistory")
    public R<List<ColorPaletteHistory>> getColorUseHistory(Integer count) {
        // count must be sent, because it is unboxed with intValue; a request without it throws
        // before the service is called.
        return R.success(colorService.getLastAppendColorPaletteHistory(count.intValue()));
    }
}
