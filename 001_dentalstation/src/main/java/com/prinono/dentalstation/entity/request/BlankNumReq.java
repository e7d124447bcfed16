/*
 * Query bean for counting blanks by material id, shape type and specification.
 */
package com.prinono.dentalstation.entity.request;

import lombok.Data;

@Data
public class BlankNumReq {
    private String  userMaterialId;
    private Integer shapeType;
    private String  specification;
}
