/*
 * Query bean that filters blanks by use type, material id, shape type and specification.
 */
package com.prinono.dentalstation.entity.request;

import lombok.Data;

@Data
public class BlankPageReq {
    private Integer useType;
    private String  userMaterialId;
    private Integer shapeType;
    private String  specification;
}
