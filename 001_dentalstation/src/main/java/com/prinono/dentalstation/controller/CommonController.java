/*
 * Read-only lookup lists for the clients (countries, area codes, articulators, implant brands and
 * models, materials, colors) plus the station's generic, auto-clean and order-storage-path
 * settings. Each handler makes one call to a mapper or service and wraps the result in R.success,
 * so the handlers share no state. The fixed lists come from mappers over the sys entity types;
 * colors and the settings go through services over the mongo entity types. The settings writes and
 * the model cleanup also carry @OnlyLocalAccess, while the matching reads do not.
 */
package com.prinono.dentalstation.controller;

import com.prinono.dentalstation.dao.AreaCodeMapper;
import com.prinono.dentalstation.dao.CountryMapper;
import com.prinono.dentalstation.dao.ExoArticulatorMapper;
import com.prinono.dentalstation.dao.MaterialMapper;
import com.prinono.dentalstation.dao.ProductPlantBrandMapper;
import com.prinono.dentalstation.dao.ProductPlantModelMapper;
import com.prinono.dentalstation.entity.dto.IconMaterialDto;
import com.prinono.dentalstation.entity.entity.mongo.AutoCleanConfig;
import com.prinono.dentalstation.entity.entity.mongo.Color;
import com.prinono.dentalstation.entity.entity.mongo.GenericConfig;
import com.prinono.dentalstation.entity.entity.mongo.OrderStoragePathConfig;
import com.prinono.dentalstation.entity.entity.sys.AreaCode;
import com.prinono.dentalstation.entity.entity.sys.Country;
import com.prinono.dentalstation.entity.entity.sys.ExoArticulator;
import com.prinono.dentalstation.entity.entity.sys.Material;
import com.prinono.dentalstation.entity.entity.sys.ProductPlantBrand;
import com.prinono.dentalstation.entity.entity.sys.ProductPlantModel;
import com.prinono.dentalstation.entity.request.OrderStoragePathConfigReq;
import com.prinono.dentalstation.entity.response.SoftwareItemResp;
import com.prinono.dentalstation.frame.annotation.NoRequireLogin;
import com.prinono.dentalstation.frame.annotation.OnlyLocalAccess;
import com.prinono.dentalstation.frame.model.R;
import com.prinono.dentalstation.frame.model.SecurityContext;
import com.prinono.dentalstation.service.AutoCleanConfigService;
import com.prinono.dentalstation.service.ColorService;
import com.prinono.dentalstation.service.GenericConfigService;
import com.prinono.dentalstation.service.OrderModelService;
import com.prinono.dentalstation.service.OrderStoragePathConfigService;
import com.prinono.dentalstation.service.SoftwareService;
import com.prinono.dentalstation.service.UserMaterialService;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.websocket.server.PathParam;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/common")
@NoRequireLogin
public class CommonController {
    /**
     * Mappers over the sys entity types; their getAll results reach the client as returned, unless
     * a handler filters or sorts them first.
     */
    @Autowired
    private CountryMapper countryMapper;
    @Autowired
    private AreaCodeMapper areaCodeMapper;
    @Autowired
    private ExoArticulatorMapper exoArticulatorMapper;
    @Autowired
    private ProductPlantBrandMapper productPlantBrandMapper;
    @Autowired
    private ProductPlantModelMapper productPlantModelMapper;
    @Autowired
    private MaterialMapper materialMapper;
    /**
     * Services for the non-mapper data; each handler calls exactly one of them.
     */
    @Autowired
    private ColorService colorService;
    @Autowired
    private SoftwareService softwareService;
    @Autowired
    private GenericConfigService genericConfigService;
    @Autowired
    private UserMaterialService userMaterialService;
    @Autowired
    private AutoCleanConfigService autoCleanConfigService;
    @Autowired
    private OrderModelService orderModelService;
    @Autowired
    private OrderStoragePathConfigService orderStoragePathConfigService;

    @GetMapping("country")
    public R<List<Country>> country(){
        // The whole country list is returned, with no paging or filtering.
        return R.success(countryMapper.getAll());
    }

    @GetMapping("areaCode")
    public R<List<AreaCode>> areaCode(){
        return R.success(areaCodeMapper.getAll());
    }

    @GetMapping("exoArticulatorList")
    public R<List<ExoArticulator>> exoArticulatorList(){
        return R.success(exoArticulatorMapper.getAll());
    }

    @GetMapping("plantBrandList")
    public R<List<ProductPlantBrand>> plantBrandList(){
        return R.success(productPlantBrandMapper.getAll());
    }

    @GetMapping("plantModelList")
    public R<List<ProductPlantModel>> plantModelList(){
        return R.success(productPlantModelMapper.getAll());
    }

    @GetMapping("plantModelListByBrandId/{brandId}")
    public R<List<ProductPlantModel>> plantModelListByBrandId(@PathVariable("brandId") Integer brandId) {
        // The filter runs in memory over the full model list rather than in a query, so its cost
        // grows with the size of the table; for brandId 3, only models whose getBrandId() equals 3
        // survive, and an unknown id gives an empty list, not an error.
        List<ProductPlantModel> list = productPlantModelMapper.getAll().stream().filter(p -> p.getBrandId().equals(brandId)).collect(Collectors.toList());
        return R.success(list);
    }

    @GetMapping("materialList")
    public R<List<Material>> materialList() {
        // Sorted in ascending order of getSort, so a material with sort 1 comes before one with
        // sort 5; the mapper's own order is discarded.
        List<Material> materialList = materialMapper.getAll().stream().sorted(Comparator.comparing(Material::getSort)).collect(Collectors.toList());
        return R.success(materialList);
    }

    @GetMapping("materialListV2")
    public R<List<IconMaterialDto>> materialListV2() {
        // Unlike materialList, this builds IconMaterialDto entries through UserMaterialService
        // instead of reading the Material mapper.
        return R.success(userMaterialService.getIconMaterialList());
    }

    @GetMapping("colorList")
    public R<List<Color>> colorList() {
        // The ordering comes from colorListWithSort in the service; no sorting is done here.
        List<Color> colors = colorService.colorListWithSort();
        return R.success(colors);
    }

    @GetMapping("getColorByName")
    public R<Color> getByName(@RequestParam String name) {
        // name is a required query parameter, so Spring rejects a request that leaves it out
        // before this method runs.
        return R.success(colorService.getByName(name));
    }

    @Deprecated
    @GetMapping("softwareDownload/{code}")
    public R<List<SoftwareItemResp>> softwareDownload(@PathVariable("code") String code) {
        return R.success(softwareService.getByCode(code));
    }

    @GetMapping("responseAddr")
    public R<String> responseAddr() {
        // Joins the values from SecurityContext with a colon into host:port form; nothing here
        // checks that they are set.
        return R.success(SecurityContext.getLocalIP() + ":" + SecurityContext.getLocalPort());
    }

    @GetMapping("getGenericConfig")
    public R<GenericConfig> getGenericConfig() {
        return R.success(genericConfigService.getGenericConfig());
    }

    @OnlyLocalAccess
    @PostMapping("updateGenericConfig")
    public R<Void> updateGenericConfig(@RequestBody GenericConfig genericConfig) {
        // The body is handed to the service whole, and nothing in this handler validates it.
        genericConfigService.updateGenericConfig(genericConfig);
        return R.success();
    }

    @GetMapping("getAutoCleanConfig")
    public R<AutoCleanConfig> getAutoCleanConfig() {
        return R.success(autoCleanConfigService.getAutoCleanConfig());
    }

    @OnlyLocalAccess
    @PostMapping("updateAutoCleanConfig")
    public R<Void> updateAutoCleanConfig(@RequestBody AutoCleanConfig autoCleanConfig) {
        // Same pattern as updateGenericConfig: the body goes straight to the service and success
        // is returned once it does not throw.
        autoCleanConfigService.updateAutoCleanConfig(autoCleanConfig);
        return R.success();
    }

    @OnlyLocalAccess
    @GetMapping("cleanCamModel")
    public R<Void> cleanCamModel(@PathParam("days") Integer days) {
        // days is handed to cleanCamModel unchanged, with no default or range check here.
        orderModelService.cleanCamModel(days);
        return R.success();
    }

    @OnlyLocalAccess
    @PostMapping("getOrderStoragePathConfig")
    public R<List<OrderStoragePathConfig>> getOrderStoragePathConfig(@RequestBody OrderStoragePathConfigReq req) {
        return R.success(orderStoragePathConfigService.getInfo(req));
    }

    @OnlyLocalAccess
    @PostMapping("saveBathOrderStoragePathConfig")
    public R<Void> saveBathOrderStoragePathConfig(@RequestBody List<OrderStoragePathConfig> list) {
        // The whole list goes to saveBath in a single call, so any per-entry handling belongs to
        // the service.
        orderStoragePathConfigService.saveBath(list);
        return R.success();
    }


}
