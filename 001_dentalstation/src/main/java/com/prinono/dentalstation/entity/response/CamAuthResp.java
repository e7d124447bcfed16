/*
 * Response data holder; Lombok @Data generates accessors, equals, hashCode and toString.
 */
package com.prinono.dentalstation.entity.response;

import java.util.List;
import java.util.Set;

import lombok.Data;

@Data
public class CamAuthResp {
    /**
     * Starts true, so it stays true unless a caller sets it false.
     */
    private boolean axes = true;

    private List<String> modelIds;

    private Set<String> materialNames;

    private Set<String> styleTypes;
}
