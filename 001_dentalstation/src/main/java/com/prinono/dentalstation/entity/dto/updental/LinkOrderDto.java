/*
 * Mutable Lombok data holder pairing two string identifiers with a list of scan paths.
 */
package com.prinono.dentalstation.entity.dto.updental;

import java.util.List;

import lombok.Data;

@Data
public class LinkOrderDto {
    private String orderId;
    private String labOrderNum;
    private List<String> scanPathList;
}
