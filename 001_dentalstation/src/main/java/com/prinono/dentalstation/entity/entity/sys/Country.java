package com.prinono.dentalstation.entity.entity.sys;

import lombok.Data;

/**
 * 国家
 */
@Data
public class Country {
    /**
     * id
     */
    private Integer id;

    /**
     * 国家代码，同 AreaCode 的 countryCode
     */
    private String countryCode;

    /**
     * 国家名称
     */
    private String countryName;
}
