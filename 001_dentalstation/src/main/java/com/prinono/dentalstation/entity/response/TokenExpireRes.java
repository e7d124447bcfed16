/*
 * Subtracting iat from exp gives the token's lifetime in seconds.
 */
package com.prinono.dentalstation.entity.response;

import lombok.Data;

/**
 * up3d token 签发与过期时间（秒）
 */
@Data
public class TokenExpireRes {

    private Integer iat;

    private Integer exp;
}
