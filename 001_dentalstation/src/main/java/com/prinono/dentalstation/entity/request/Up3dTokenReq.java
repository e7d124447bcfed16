/*
 * Request body carrying a single token string; Lombok supplies accessors.
 */
package com.prinono.dentalstation.entity.request;

import lombok.Data;

@Data
public class Up3dTokenReq {
    private String up3dToken;
}
