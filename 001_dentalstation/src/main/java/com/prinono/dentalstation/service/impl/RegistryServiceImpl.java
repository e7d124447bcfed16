/*
 * Turns a product type's registry row from RegistryMapper into a registry path and key-name list;
 * the multi-type method calls the single-type one once per type.
 */
package com.prinono.dentalstation.service.impl;

import com.prinono.dentalstation.dao.RegistryMapper;
import com.prinono.dentalstation.entity.entity.sys.Registry;
import com.prinono.dentalstation.entity.response.SimpleRegistryRes;
import com.prinono.dentalstation.service.RegistryService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RegistryServiceImpl implements RegistryService {

    @Autowired
    private RegistryMapper registryMapper;

    @Override
    public SimpleRegistryRes getRegistryByProductType(Integer type) {
        Registry registry = registryMapper.getByType(type);
        if (registry == null) {
            return null;
        }
        // Joins root and path with a backslash and splits names on commas, e.g. root "A", path
        // "B", names "x,y" give path "A\B" and keys [x, y].
        String path = registry.getRegistryRoot() + "\\" + registry.getRegistryPath();
        List<String> names = Arrays.asList(registry.getRegistryName().split(","));

        SimpleRegistryRes res = new SimpleRegistryRes();
        res.setPath(path);
        res.setKeys(names);

        return res;
    }

    @Override
    public List<SimpleRegistryRes> getRegistryByProductTypes(Set<Integer> types) {
        List<SimpleRegistryRes> list = new ArrayList<>();
        for (Integer type : types) {
            list.add(getRegistryByProductType(type));
        }

        return list;
    }
}
