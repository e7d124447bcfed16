/*
 * Exposes material classes over HTTP under /materialClass and hands every call to MaterialService,
 * wrapping each result with R.success. The full list returns MaterialClass entities, while the
 * usable list returns MaterialClassDto, so the two reads give different shapes. Changes to the
 * usable flag arrive as a request body and reply with an empty success.
 */
package com.prinono.dentalstation.controller;

import com.prinono.dentalstation.entity.dto.MaterialClassDto;
import com.prinono.dentalstation.entity.entity.mongo.MaterialClass;
import com.prinono.dentalstation.entity.request.UpdateMaterialClassUsableReq;
import com.prinono.dentalstation.frame.model.R;
import com.prinono.dentalstation.service.MaterialService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/materialClass")
public class MaterialClassController {

    @Autowired
    private MaterialService materialService;

    @GetMapping("/list")
    R<List<MaterialClass>> materialClassList() {
        return R.success(materialService.materialClassList());
    }

    @PostMapping("/updateMaterialClassUsable")
    R<Void> updateMaterialClassUsable(@RequestBody UpdateMaterialClassUsableReq req) {
        // The service returns nothing here; if it throws, the empty R.success below is never
        // reached.
        materialService.updateMaterialClassUsable(req);
        return R.success();
    }

    @GetMapping("/usableMaterialClassList")
    R<List<MaterialClassDto>> usableMaterialClassList(){
        return R.success(materialService.getUsableMaterialClassList());
    }

}
