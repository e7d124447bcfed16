/*
 * Lombok @Data bean holding a list of user material ids as strings.
 */
package com.prinono.dentalstation.entity.request;

import java.util.List;

import lombok.Data;

@Data
public class UserMaterialSortReq {
    private List<String> userMaterialIds;
}
