/*
 * Looks up software items: a list by a code string, or one item by Integer product id.
 */
package com.prinono.dentalstation.service;

import com.prinono.dentalstation.entity.response.SoftwareItemResp;

import java.util.List;

public interface SoftwareService {

    List<SoftwareItemResp> getByCode(String s);

    SoftwareItemResp getByProductId(Integer productId);
}
