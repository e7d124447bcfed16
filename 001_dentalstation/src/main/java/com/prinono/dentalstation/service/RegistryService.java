/*
 * Looks up SimpleRegistryRes entries by product type, either singly by Integer or for a set of
 * types as a list.
 */
package com.prinono.dentalstation.service;

import com.prinono.dentalstation.entity.response.SimpleRegistryRes;

import java.util.List;
import java.util.Set;

public interface RegistryService {

    SimpleRegistryRes getRegistryByProductType(Integer productType);

    List<SimpleRegistryRes> getRegistryByProductTypes(Set<Integer> needSpecialSoftware);
}
