/*
 * Serves ProductPlantBrand entries from config/productPlantBrand.json and finds one by its brand
 * name.
 */
package com.prinono.dentalstation.dao;

import com.prinono.dentalstation.entity.entity.sys.ProductPlantBrand;
import com.prinono.dentalstation.frame.annotation.SysConfigMapper;
import com.prinono.dentalstation.frame.configreader.ConfigMapper;

import org.springframework.stereotype.Component;

@Component
@SysConfigMapper("config/productPlantBrand.json")
public class ProductPlantBrandMapper extends ConfigMapper<ProductPlantBrand> {

    public ProductPlantBrand selectByName(String brandName) {
        // Returns the first entry in list order whose brandName equals the argument, or null when
        // none does; a null argument matches nothing.
        for (ProductPlantBrand item : this.getAll()) {
            if (item.getBrandName().equals(brandName)) {
                return item;
            }
        }
        return null;
    }
}
