/*
 * Token refresh body holding a grant type and the refresh token.
 */
package com.prinono.dentalstation.entity.request;

import lombok.Data;

/**
 * 刷新up3d token
 */
@Data
public class RefreshTokenReq {
    private String grantType;

    private String refreshToken;
}
