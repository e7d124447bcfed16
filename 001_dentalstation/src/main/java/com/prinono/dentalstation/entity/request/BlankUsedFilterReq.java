/*
 * Filter bean for used blanks; its wrapper-typed fields stay null when a filter is unset.
 */
package com.prinono.dentalstation.entity.request;

import lombok.Data;

@Data
public class BlankUsedFilterReq {

    private Integer blankUseType;
    private String  userMaterialId;
    private Integer shapeType;
    private String  specification;
}
