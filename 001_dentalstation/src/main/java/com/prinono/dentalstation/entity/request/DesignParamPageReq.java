/*
 * Page query filter that carries only the CAD type used to select design parameters.
 */
package com.prinono.dentalstation.entity.request;

import lombok.Data;

@Data
public class DesignParamPageReq {

    private Integer cadType;

}
