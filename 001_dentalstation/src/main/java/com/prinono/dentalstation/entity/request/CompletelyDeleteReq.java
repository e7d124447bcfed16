/*
 * Carries a list of string ids plus a workspace; Lombok supplies accessors.
 */
package com.prinono.dentalstation.entity.request;

import java.util.List;

import lombok.Data;

@Data
public class CompletelyDeleteReq {
    private List<String> ids;
    private String workspace;
}
