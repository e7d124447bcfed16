/*
 * Holds two Integer fields, iat and exp, each null until set.
 */
package com.prinono.dentalstation.entity.dto;

import lombok.Data;

@Data
public class TokenExpireDto {
    private Integer iat;
    private Integer exp;

}
