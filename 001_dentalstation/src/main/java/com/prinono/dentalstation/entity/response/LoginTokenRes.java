/*
 * Holds the new token returned by an up3d refresh.
 */
package com.prinono.dentalstation.entity.response;

import lombok.Data;

/**
 * up3d刷新token结果
 */
@Data
public class LoginTokenRes {

    private String token;
}
