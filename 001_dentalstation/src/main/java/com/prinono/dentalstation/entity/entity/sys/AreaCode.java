package com.prinono.dentalstation.entity.entity.sys;

import lombok.Data;

/**
 * Country code, Area code
 */
@Data
public class AreaCode {

    /**
     * Both codes are plain strings, and no format or length is enforced here.
     */
    private String countryCode;

    private String areaCode;
}
