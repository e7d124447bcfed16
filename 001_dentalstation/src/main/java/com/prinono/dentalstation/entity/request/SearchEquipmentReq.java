/*
 * Request carrying one sub-model string for an equipment search.
 */
package com.prinono.dentalstation.entity.request;

import lombok.Data;

@Data
public class SearchEquipmentReq {
    private String subModel;
}
