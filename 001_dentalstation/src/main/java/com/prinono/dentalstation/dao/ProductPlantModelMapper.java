/*
 * Serves ProductPlantModel entries from config/productPlantModel.json and finds one by its model
 * name.
 */
package com.prinono.dentalstation.dao;

import com.prinono.dentalstation.entity.entity.sys.ProductPlantModel;
import com.prinono.dentalstation.frame.annotation.SysConfigMapper;
import com.prinono.dentalstation.frame.configreader.ConfigMapper;

import org.springframework.stereotype.Component;

@Component
@SysConfigMapper("config/productPlantModel.json")
public class ProductPlantModelMapper extends ConfigMapper<ProductPlantModel> {

    public ProductPlantModel selectByName(String plantModelName) {
        // Returns the first entry in list order whose modeName equals the argument, or null when
        // none does; a null argument matches nothing.
        for (ProductPlantModel item : this.getAll()) {
            if (item.getModeName().equals(plantModelName)) {
                return item;
            }
        }
        return null;
    }
}
