/*
 * Holds a user's name with the area code, phone and email used to reach them.
 */
package com.prinono.dentalstation.entity.dto;

import lombok.Data;

/**
 * 用户联系方式
 */
@Data
public class Up3dUserContactDto {
    private String username;
    private String areaCode;
    private String phone;
    private String email;
}
