/*
 * Request body carrying a set of product type codes, so any duplicate codes collapse.
 */
package com.prinono.dentalstation.entity.request;

import java.util.Set;

import lombok.Data;

@Data
public class UpdateRegistryMenuReq {

    private Set<Integer> productTypeCodes;
}
