/*
 * Holds a staff id and a collection of string ids.
 */
package com.prinono.dentalstation.entity.dto;

import java.util.Collection;

import lombok.Data;

@Data
public class OrderNewsPushDto {
    private String staffId;/*用户id*/

    private Collection<String> ids;
}
