/*
 * Identifies a partner that sends orders by user id and name.
 */
package com.prinono.dentalstation.entity.dto;

import lombok.Data;

/**
 * 发单伙伴
 */
@Data
public class UpdentalPartnerDto {
    private Long userId;
    private String username;
}
