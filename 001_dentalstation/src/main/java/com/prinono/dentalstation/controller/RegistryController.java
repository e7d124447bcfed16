/*
 * Looks up registry records by product type under /registry, passing the types to RegistryService
 * and wrapping the results in R. The class-level @NoRequireLogin covers both endpoints.
 */
package com.prinono.dentalstation.controller;

import com.prinono.dentalstation.entity.response.SimpleRegistryRes;
import com.prinono.dentalstation.frame.annotation.NoRequireLogin;
import com.prinono.dentalstation.frame.model.R;
import com.prinono.dentalstation.service.RegistryService;

import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/registry")
@NoRequireLogin
public class RegistryController {

    @Autowired
    private RegistryService registryService;

    @GetMapping("/getByProductType/{type}")
    public R<SimpleRegistryRes> getByProductType(@PathVariable("type")Integer type){
        // type is a boxed Integer taken from the path, so a non-numeric segment fails conversion
        // before this method runs.
        return R.success(registryService.getRegistryByProductType(type));
    }

    @PostMapping("/getRegistryByProductTypes")
    public R<List<SimpleRegistryRes>> getByProductTypes(@RequestBody Set<Integer> types){
        // The types arrive as a JSON array bound to a Set, so repeated numbers collapse to one
        // before the service sees them, for example [1,1,2] becomes {1,2}.
        return R.success(registryService.getRegistryByProductTypes(types));
    }

}
